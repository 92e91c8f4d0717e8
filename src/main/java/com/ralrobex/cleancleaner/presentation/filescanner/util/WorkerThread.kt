package com.ralrobex.cleancleaner.presentation.filescanner.util

import android.os.Handler
import android.os.HandlerThread

class WorkerThread(name: String) : HandlerThread(name) {

    private var handler: Handler? = null

    fun postTask(task: Runnable) = handler?.post(task)

    /**
     * Call after start() so looper exists; until then postTask does nothing and returns null.
     */
    fun prepareHandler() {
        handler = Handler(looper)
    }
}
