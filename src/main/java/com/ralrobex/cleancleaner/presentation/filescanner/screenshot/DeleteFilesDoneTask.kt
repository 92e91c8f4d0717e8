package com.ralrobex.cleancleaner.presentation.filescanner.screenshot

import com.ralrobex.cleancleaner.presentation.filescanner.util.Status
import com.ralrobex.cleancleaner.utils.PreferenceWork
import java.io.File

internal class DeleteFilesDoneTask(
    private val deleteFilesTask: DeleteFilesTask,
    private val listFiles: MutableList<File>,
    private val clearedSpaceCounter: Long
) : Runnable {
    /**
     * Publishes the remaining list and freed bytes, then sets CLEARED before calling back the
     * caller.
     */
    override fun run() {
        ImgViewModel.files.value = listFiles
        ImgViewModel.clearedSpace.value = clearedSpaceCounter
        ImgViewModel.status.value =
            Status.CLEARED

        PreferenceWork.setCleanOff()
        deleteFilesTask.onDeleted.invoke()
    }
}
