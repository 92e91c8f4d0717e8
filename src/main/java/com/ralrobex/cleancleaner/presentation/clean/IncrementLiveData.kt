/*
 * LiveData holding one counter that is changed in place and then re-posted.
 */
package com.ralrobex.cleancleaner.presentation.clean

import android.util.Log

import androidx.lifecycle.MutableLiveData

import java.util.concurrent.atomic.AtomicInteger

class IncrementLiveData : MutableLiveData<AtomicInteger>() {

    init {
        value = AtomicInteger(0)
    }

    fun increment() {
        value?.incrementAndGet()
        Log.d("kkk", "incremet live data = ${value?.get()}")
        // Reassigning the same object makes observers fire, which the in-place increment alone
        // does not; setValue must run on the main thread.
        value = value
    }
}
