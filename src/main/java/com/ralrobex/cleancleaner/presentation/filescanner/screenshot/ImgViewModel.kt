/*
 * Holds the screenshot scanner's observable state and starts the worker-thread tasks that scan for
 * and delete images. The state lives in the companion object as shared LiveData, so every instance
 * and the task classes read and write the same values. findFiles and deleteFiles each start a new
 * worker thread and post one task to it. The shown worker tasks set LiveData only from runnables
 * they post to uIHandler.
 */
package com.ralrobex.cleancleaner.presentation.filescanner.screenshot

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.presentation.filescanner.ImageVH
import com.ralrobex.cleancleaner.presentation.filescanner.InterfaceViewModel
import com.ralrobex.cleancleaner.presentation.filescanner.InterfaceViewModel.SortedType
import com.ralrobex.cleancleaner.presentation.filescanner.util.Status
import com.ralrobex.cleancleaner.presentation.filescanner.util.WorkerThread
import java.io.File
import java.util.Comparator

class ImgViewModel : ViewModel(), InterfaceViewModel {

    /**
     * Shared by all instances, so a new view model sees the files, status and sizes left by the
     * previous one.
     */
    companion object {
        /**
         * Sort type is SIZE_DOWN until setSortedType changes it.
         */
        private val sortedType = MutableLiveData<Int>().apply { value = SortedType.SIZE_DOWN }
        internal val files = MutableLiveData<List<File>>()
    /**
     * Percent of the current deletion, from 0 to 100. deleteFiles resets it to 0.
     */
    private val progress = MutableLiveData<Int>().apply { value = 0 }
    internal val status = MutableLiveData<Int>().apply { value = Status.EMPTY }
    /**
     * Total bytes of the found images. It is updated during the scan and reduced by each deleted
     * file's length.
     */
    internal val size = MutableLiveData<Long>().apply { value = 0L }
        private val sendOnResult = MutableLiveData<Boolean>().apply { value = false }
        internal val clearedSpace = MutableLiveData<Long>().apply { value = 0L }
    }
    
    override fun getClearedSpace(): MutableLiveData<Long> {
        return clearedSpace
    }

    override fun getSortedType(): LiveData<Int> {
        return sortedType
    }

    override fun setSortedType(type: Int) {
        sortedType.value = type
    }

    override fun getFiles(): MutableLiveData<List<File>> {
        return files
    }

    fun setFiles(list: List<File>) {
        files.value = list
    }

    override fun sortedFileList(comparator: Comparator<File>) {
        // Replaces the value with a sorted copy. Nothing happens while no list has been published.
        files.value?.sortedWith(comparator)?.toMutableList()?.let { files.value = it }
    }

    override fun getStatus(): LiveData<Int> {
        return status
    }

    override fun getSize(): LiveData<Long> {
        return size
    }

    fun setSize(s: Long) {
        size.value = s
    }

    internal fun sizeMinus(sz: Long) {
        // If size has no value, it stays null.
        size.value = size.value?.minus(sz)
    }

    override fun getSendOnResult(): MutableLiveData<Boolean> {
        return sendOnResult
    }

    override fun getProgress(): LiveData<Int> {
        return progress
    }

    internal fun setProgress(p: Int) {
        progress.value = p
    }

    override fun setStatus(st: Int) {
        status.value = st
    }
        
    /**
     * Bound to the Looper of the thread that creates this view model. Task runnables are posted
     * here, so LiveData setValue runs on that thread.
     */
    internal val uIHandler = Handler()


    override fun getTitle(context: Context?): String {
        // Returns an empty string when no context is given.
        return context?.getString(R.string.screenshots) ?: ""
    }

    override fun findFiles(vararg paths: String) {
        // LOADING marks a scan in progress; FindFilesDoneTask later sets CANCELED.
        status.value = Status.LOADING
        val thread = WorkerThread("findFiles")
        val runnable = FindFilesTask(this, paths)
        thread.apply {
            start()
            prepareHandler()
            postTask(runnable)
        }
    }

    override fun deleteFiles(files: Collection<File>, context: Context, onDeleted: () -> Unit) {
        val thread = WorkerThread("deleteFiles")
        // Reset before the task starts, so each deletion begins at 0.
        setProgress(0)
        val runnable = DeleteFilesTask(this, files, context, onDeleted)
        thread.apply {
            start()
            prepareHandler()
            postTask(runnable)
        }
    }

    override fun getViewHolder(parent: ViewGroup): ImageVH {
        return ImageVH(parent)
    }

    override fun getLayoutManager(context: Context?): RecyclerView.LayoutManager {
        val wm = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val point = Point()
        display.getSize(point)
        val width = point.x
        // Columns are the screen width divided by the item width, truncated. For example, 1080 px
        // / 300 px gives 3.
        val columns =
            (width / context.resources.getDimension(R.dimen.img_vh_width)).toInt()
        return GridLayoutManager(context, columns)
    }
}
