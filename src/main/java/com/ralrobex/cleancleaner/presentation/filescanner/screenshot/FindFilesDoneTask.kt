package com.ralrobex.cleancleaner.presentation.filescanner.screenshot

import java.io.File

internal class FindFilesDoneTask(
    val list: ArrayList<File>,
    val sizeCounter: Long
) :
    Runnable {
    override fun run() {
        // The list is copied so observers get their own list. Status 2 marks the scan finished.
        ImgViewModel.files.value = list.toMutableList()
        ImgViewModel.status.value =
            2
        ImgViewModel.size.value = sizeCounter
    }
}
