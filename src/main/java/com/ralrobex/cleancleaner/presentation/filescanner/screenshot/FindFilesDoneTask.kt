package com.ralrobex.cleancleaner.presentation.filescanner.screenshot

import com.ralrobex.cleancleaner.presentation.filescanner.util.Status
import java.io.File

internal class FindFilesDoneTask(
    val list: ArrayList<File>,
    val sizeCounter: Long
) :
    Runnable {
    override fun run() {
        // The list is copied so observers get their own list. CANCELED marks the scan finished.
        ImgViewModel.files.value = list.toMutableList()
        ImgViewModel.status.value =
            Status.CANCELED
        ImgViewModel.size.value = sizeCounter
    }
}
