package com.ralrobex.cleancleaner.presentation.filescanner.screenshot

import com.ralrobex.cleancleaner.utils.getMimeType
import java.io.File
import kotlin.jvm.internal.Ref

internal class FindFilesTask(
    val viewModel: ImgViewModel,
    private val paths: Array<out String>
) :
    Runnable {
    /**
     * Walks each path recursively and keeps files whose MIME type contains "image", summing their
     * lengths.
     */
    override fun run() {
        val sizeCounter = Ref.LongRef()
        val listFiles = ArrayList<File>()

        val updateSize: Runnable = UpdateSizeTask(this, sizeCounter)
        // Periodic size updates start before the walk so the total shows while scanning.
        viewModel.uIHandler.post(updateSize)
        paths.forEach {
            File(it).walk().forEach { file ->
                if (file.isFile && file.path.getMimeType()
                        .contains("image")
                ) {
                    listFiles.add(file)
                    sizeCounter.element += file.length()
                }
            }
        }
        // Stops the repeating updates on the main thread, where they run, so a running update
        // cannot post itself again afterwards; the done task then posts the final total.
        viewModel.uIHandler.post { viewModel.uIHandler.removeCallbacks(updateSize) }
        listFiles.sortWith(FileLengthComparator<File>())
        viewModel.uIHandler.post(FindFilesDoneTask(listFiles, sizeCounter.element))
    }
}
