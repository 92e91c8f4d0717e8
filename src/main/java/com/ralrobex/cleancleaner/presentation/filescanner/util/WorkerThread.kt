package com.ralrobex.cleancleaner.presentation.filescanner.util

import android.os.Handler
import android.os.HandlerThread

class WorkerThread(name: String) : HandlerThread(name) {

    private var handler: Handler? = null

    /** Each worker runs one task: its looper quits once the task is done, ending the thread. */
    fun postTask(task: Runnable) = handler?.post(task).also { quitSafely() }

    /**
     * Call after start() so looper exists; until then postTask does nothing and returns null.
     */
    fun prepareHandler() {
        handler = Handler(looper)
    }
}
