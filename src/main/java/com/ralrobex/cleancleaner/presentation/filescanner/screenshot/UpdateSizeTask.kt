package com.ralrobex.cleancleaner.presentation.filescanner.screenshot

import kotlin.jvm.internal.Ref

/**
 * Reads a counter the scan thread keeps writing, so each shown value is the total so far.
 */
internal class UpdateSizeTask(val findFilesTask: FindFilesTask, val sizeCounter: Ref.LongRef) :
    Runnable {
    // Publishes the running total every 500 ms until its callbacks are removed
    override fun run() {
        ImgViewModel.size.value = sizeCounter.element
        findFilesTask.viewModel.uIHandler.postDelayed(this, 500L)
    }
}
