/*
 * Posted to the view model's handler after each successful delete; it shrinks the published size
 * and advances the progress percentage.
 */
package com.ralrobex.cleancleaner.presentation.filescanner.screenshot

import java.io.File

internal class DeleteFilesProgressTask(
    private val length: Long,
    private val index: Int,
    private val deleteFilesTask: DeleteFilesTask,
    private val listFiles: MutableList<File>,
    private val size: Int,
    private val clearedSpaceCounter: Long
) : Runnable {
    override fun run() {
        deleteFilesTask.viewModel.sizeMinus(length)
        // Integer percent: with 4 files, index 1 gives 2*100/4 = 50.
        deleteFilesTask.viewModel.setProgress((index + 1) * 100 / size)

    }
}
