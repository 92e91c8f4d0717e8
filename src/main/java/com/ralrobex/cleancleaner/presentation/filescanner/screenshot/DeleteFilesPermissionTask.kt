package com.ralrobex.cleancleaner.presentation.filescanner.screenshot

import com.ralrobex.cleancleaner.presentation.filescanner.FileUtil
import com.ralrobex.cleancleaner.presentation.filescanner.util.Status
import java.io.File
import kotlin.jvm.internal.Ref

internal class DeleteFilesPermissionTask(
    private val isOpenPermission: Ref.BooleanRef,
    private val file: File,
    private val deleteFilesTask: DeleteFilesTask,
    private val listFiles: MutableList<File>,
    private val size: Int,
    private val clearedSpaceCounter: Long
) : Runnable {
    /**
     * Runs on the UI thread. PERMISSION_DENIED marks that deletion stopped for the access guide for
     * this file's folder.
     */
    override fun run() {
        isOpenPermission.element = true
        ImgViewModel.status.value =
            Status.PERMISSION_DENIED
        FileUtil.guideDialogForLEXA(file.path, deleteFilesTask.context)
    }
}
