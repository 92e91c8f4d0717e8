/*
 * Deletes the given files on a worker thread. It posts a progress task to the view model's handler
 * after each successful delete and one done task at the end. A folder that needs extra access ends
 * the run early through the permission task.
 */
package com.ralrobex.cleancleaner.presentation.filescanner.screenshot

import android.content.Context
import com.ralrobex.cleancleaner.presentation.filescanner.FileUtil
import java.io.File
import kotlin.jvm.internal.Ref

internal class DeleteFilesTask(
    val viewModel: ImgViewModel,
    private val files: Collection<File>,
    val context: Context,
    val onDeleted: () -> Unit
) : Runnable {
    override fun run() {
        val size = files.size
        var clearedSpaceCounter = 0L
        // Starts from the published list. Each handled file is removed, so the done task publishes
        // what is left.
        val listFiles = ImgViewModel.files.value?.toMutableList() ?: mutableListOf()
        files.forEachIndexed { index, file ->
            val isOpenPermission = Ref.BooleanRef()
            // Read before deleting, because a deleted file reports length 0.
            val length = file.length()
            // The folder needs extra access: show the guide and stop the whole deletion
            if (FileUtil.checkFolder(
                    file.parentFile,
                    context.applicationContext
                ) == 2
            ) {
                if (!isOpenPermission.element)
                    viewModel.uIHandler.post(
                        DeleteFilesPermissionTask(
                            isOpenPermission,
                            file,
                            this,
                            listFiles,
                            size,
                            clearedSpaceCounter
                        )
                    )
                // Leaves the whole run, so no done task is posted and the status stays
                // PERMISSION_DENIED.
                return
            }
            val deleted = FileUtil.deleteFile(file, context)
            // Removed whether or not the delete succeeded.
            listFiles.remove(file)
            if (deleted) {
                viewModel.uIHandler.post(
                    DeleteFilesProgressTask(
                        length,
                        index,
                        this,
                        listFiles,
                        size,
                        clearedSpaceCounter
                    )
                )
                // Added after posting, so the progress task receives the total before this file.
                // Only successful deletes count as freed bytes.
                clearedSpaceCounter += length
            }
        }
        viewModel.uIHandler.post(DeleteFilesDoneTask(this, listFiles, clearedSpaceCounter))
    }
}
