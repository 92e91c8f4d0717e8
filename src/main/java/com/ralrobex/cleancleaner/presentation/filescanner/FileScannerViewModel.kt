/*
 * Scans storage paths for large files on a WorkerThread and publishes the results, sorted lists
 * and deletion progress through LiveData. All LiveData lives in the companion object, so every
 * instance shares one files list, size, status, progress and cleared-space value. Each background
 * task posts its results back through uIHandler, which uses the looper of the thread that built
 * the view model, because LiveData.value may only be set on the main thread. findFiles fills files
 * and size, sortedFileList replaces files with a sorted copy, and deleteFiles removes entries from
 * files while lowering size and raising progress.
 */
package com.ralrobex.cleancleaner.presentation.filescanner

import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.presentation.filescanner.screenshot.ImgViewModel
import com.ralrobex.cleancleaner.presentation.filescanner.util.Status
import com.ralrobex.cleancleaner.presentation.filescanner.util.WorkerThread
import com.ralrobex.cleancleaner.utils.PreferenceWork
import com.ralrobex.cleancleaner.utils.byteFormatter
import com.ralrobex.cleancleaner.utils.getMimeType
import java.io.File

class FileScannerViewModel : ViewModel(), InterfaceViewModel {

    /**
     * Being static, these values stay set after the view model that wrote them is cleared, and
     * every instance sees the same values.
     */
    companion object {
        private val sortedType: MutableLiveData<Int> = MutableLiveData(0)
        internal val files: MutableLiveData<List<File>> = MutableLiveData(mutableListOf())
        private val progress = MutableLiveData(0)
        internal val status = MutableLiveData(Status.EMPTY)
        internal val size: MutableLiveData<Long> = MutableLiveData(0L)
        private val sendOnResult = MutableLiveData(false)
        internal val clearedSpace: MutableLiveData<Long> = MutableLiveData(0L)
    }
    private val uIHandler = Handler()

    override fun getSortedType(): LiveData<Int> {
        return sortedType
    }

    override fun setSortedType(type: Int) {
        sortedType.value = type
    }

    override fun getClearedSpace(): MutableLiveData<Long> {
        return clearedSpace
    }

    override fun getFiles(): MutableLiveData<List<File>> {
        return files
    }

    override fun sortedFileList(comparator: Comparator<File>) {
        // A null or empty list returns at once, so no worker thread is started.
        if (files.value.isNullOrEmpty()) return

        val worker = WorkerThread("sortedFileList")
        // The sort works on this copy, so a change to files during sorting does not affect the
        // result. The sorted list then replaces whatever files holds at that moment.
        val list = files.value?.toList() ?: listOf()

        Log.d("kkk",list.map { it.length() }.map { it.byteFormatter() }.toString())

        val r = Runnable {
            val sorted = list.sortedWith(comparator)
            uIHandler.post {
                files.value = sorted
            }
        }

        worker.start()
        worker.prepareHandler()
        worker.postTask(r)
    }

    override fun getStatus(): LiveData<Int> {
        return status
    }

    override fun getSize(): LiveData<Long> {
        return size
    }

    internal fun sizeMinus(sz: Long) {
        // deleteFiles calls this on the main thread for each deleted file. If size were null, the
        // result would stay null.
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
     * Returns an empty string when context is null. Otherwise it returns the storage label with
     * its first letter upper-cased.
     */
    override fun getTitle(context: Context?): String =
        context?.getString(R.string.internal_storage)?.capitalize() ?: ""

    /**
     * Images over 100 KB (102,400 bytes) go to the ImgViewModel. Other files over MIN_SIZE go to
     * files, and smaller ones are skipped. Status is LOADING while scanning and CANCELED when done.
     */
    override fun findFiles(vararg paths: String) {


        Log.d("kkk","findFiles $paths")
        // Images are reported through a new ImgViewModel made for each call, not through this view
        // model's files.
        val imageM = ImgViewModel()

        // These LOADING updates happen on the calling thread before the worker starts, so
        // findFiles must be called from the main thread.
        status.value = Status.LOADING
        imageM.setStatus(Status.LOADING)
        val worker = WorkerThread("findFiles")
        // The worker fills these totals and lists, and updateSize reads the totals while the walk
        // is still running.
        var sizeTmp = 0L
        var sizeTmpImg = 0L
        val listTmp = mutableListOf<File>()
        val listImg = mutableListOf<File>()

        val r = Runnable{
            // Publishes the running totals every 500 ms while the scan is in progress
            val updateSize = object : Runnable {
                override fun run() {
                    size.value = sizeTmp
                    imageM.setSize(sizeTmpImg)
                    uIHandler.postDelayed(this,500)
                }
            }
            uIHandler.post(updateSize)
            try {
                paths.forEach { path ->
                    File(path).walk().forEach {
                        // The image check comes first, so an image never reaches listTmp. A 50 KB
                        // photo is dropped, a 2 MB photo goes to listImg, a 2 MB archive goes to
                        // listTmp and a 512 KB archive is dropped. Directories fail isFile and are
                        // skipped.
                        if (it.isFile && getMimeType(it.path).contains("image")) {
                            // The comparison is strictly greater, so an image of exactly 102,400
                            // bytes is skipped.
                            if (it.length() > 100 * 1024) {
                                listImg.add(it)
                                sizeTmpImg += it.length()
                            }
                        } else if (it.isFile && it.length() > MIN_SIZE) {
                            listTmp.add(it)
                            sizeTmp += it.length()
                        }
                    }
                }
            } catch (e: Throwable) {
                // A failure ends the walk early, but the partial lists are still published below
                // with status CANCELED.
                e.printStackTrace()
            }
            uIHandler.post {
                // Stop the periodic update here on the main thread, where it runs, so it cannot
                // post itself again and overwrite the final totals.
                uIHandler.removeCallbacks(updateSize)
                // A copy is published, so observers do not share the worker's list.
                files.value = listTmp.toMutableList()
                status.value = Status.CANCELED
                size.value = sizeTmp
                imageM.setFiles(listImg)
                imageM.setSize(sizeTmpImg)
                imageM.setStatus(Status.CANCELED)
            }
        }

        worker.start()
        worker.prepareHandler()
        worker.postTask(r)
    }

    override fun deleteFiles(files: Collection<File>, context: Context, onDeleted: () -> Unit) {
        val worker = WorkerThread("deleteFiles")
        // Progress is reset on the calling thread before the worker starts.
        setProgress(0)

        var sizeCur = 0L
        val r = Runnable {
            // lenAll is the number of files asked to delete, and it is the base for the progress
            // percentage.
            val lenAll = files.size

            // The worker edits a copy of the shared list and publishes it only at the end.
            val list = FileScannerViewModel.files.value?.toMutableList() ?: mutableListOf()

            files.forEachIndexed { i, file ->
                var isOpenPermission = false
                // The length is read before deletion, since File.length() returns 0 once the file
                // is gone.
                val fileLen = file.length()
                // Returning here skips the final block: clearedSpace and files are not updated,
                // and onDeleted is never called.
                if (FileUtil.checkFolder(file.parentFile, context.applicationContext) == 2) {
                    if (!isOpenPermission) {
                        uIHandler.post {
                            isOpenPermission = true
                            status.value = Status.PERMISSION_DENIED
                            FileUtil.guideDialogForLEXA(file.path, context)
                        }
                    }
                    // The folder needs extra access: stop deleting and let the user grant it
                    return@Runnable
                }
                val deleted = FileUtil.deleteFile(file, context)
                // The file leaves the list even when deleteFile returns false, so a failed delete
                // also drops out of the published list.
                list.remove(file)
                if (deleted) {
                    uIHandler.post {
                        sizeMinus(fileLen)
                        // Progress is the integer percent of files processed: with 4 files, the
                        // third (i = 2) gives 3 * 100 / 4 = 75. Only successful deletes post an
                        // update, so a failure leaves progress unchanged until the next success.
                        setProgress((i + 1) * 100 / lenAll)
                    }
                    // This sums only successful deletes and becomes clearedSpace.
                    sizeCur += fileLen
                }
            }

            // This is posted after all per-file updates, so on the main thread it runs after them
            // and sees the final size.
            uIHandler.post {
                FileScannerViewModel.files.value = list
                clearedSpace.value = sizeCur
                status.value = Status.CLEARED
                PreferenceWork.setCleanOff()
                onDeleted()
            }
        }
        worker.start()
        worker.prepareHandler()
        worker.postTask(r)
    }

    /**
     * Every row uses FileVH, the holder without a thumbnail.
     */
    override fun getViewHolder(parent: ViewGroup): FileVH {
        return FileVH(parent)
    }

    override fun getLayoutManager(context: Context?): LinearLayoutManager {
        return LinearLayoutManager(context)
    }

    /**
     * This is the threshold in bytes (1 MiB) for non-image files in findFiles.
     */
    private val MIN_SIZE = 1024 * 1024
}
