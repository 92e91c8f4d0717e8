/*
 * Holds one process-wide observable String, shared through a singleton object.
 */
package com.ralrobex.cleancleaner.utils.sub

import androidx.lifecycle.MutableLiveData

object PriceLiveData {

    var priceLD: MutableLiveData<String> = MutableLiveData()
}
