/*
 * Keeps one process-wide, nullable list of native ads and logs its size on each assignment.
 */
package com.ralrobex.cleancleaner.presentation.clean.work.controller

import android.util.Log
import com.google.android.gms.ads.formats.UnifiedNativeAd

object AdsSingleton {
     var adsList: List<UnifiedNativeAd>? = null
    set(value) {
        Log.d("kkk", "!adLoader!!.isLoading1 ${value?.size}")
        field = value
    }

}
