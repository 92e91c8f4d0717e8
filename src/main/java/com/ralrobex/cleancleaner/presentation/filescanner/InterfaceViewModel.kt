/*
 * Defines the contract between the file-scanner screen and its view model. It covers observable
 * state for status, size, progress, cleared space and sort type, commands to scan, sort and
 * delete, and factories for the row holder and layout manager.
 */
package com.ralrobex.cleancleaner.presentation.filescanner

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import java.io.File

interface InterfaceViewModel {
    fun getSortedType(): LiveData<Int>
    fun setSortedType(type: Int)
    /**
     * FileScannerViewModel narrows this return type to MutableLiveData.
     */
    fun getClearedSpace() : LiveData<Long>
    /**
     * FileScannerViewModel starts sortedType at 0, which matches none of these constants.
     */
    object SortedType{
        const val SIZE_UP = 1
        const val SIZE_DOWN = 2
        const val NAME = 3
    }
    fun getFiles() : MutableLiveData<List<File>>
    /**
     * The order comes only from the comparator, and FileScannerViewModel does not read sortedType
     * when sorting.
     */
    fun sortedFileList( comparator: Comparator<File>)
    fun getStatus() : LiveData<Int>
    fun getSize() : LiveData<Long>
    fun getSendOnResult() : MutableLiveData<Boolean>
    fun getProgress() : LiveData<Int>
    fun setStatus(st: Int)
    fun getTitle(context: Context?): String
    fun findFiles(vararg paths: String)
    /**
     * In FileScannerViewModel, onDeleted runs on the main thread only after a full pass.
     */
    fun deleteFiles(files: Collection<File>, context: Context,onDeleted: () -> Unit)
    fun getViewHolder(parent: ViewGroup): BaseFileVH
    fun getLayoutManager(context: Context?): RecyclerView.LayoutManager
}
