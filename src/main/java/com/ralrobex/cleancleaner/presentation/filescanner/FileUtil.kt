package com.ralrobex.cleancleaner.presentation.filescanner

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.presentation.filescanner.screenshot.ImgViewModel
import com.ralrobex.cleancleaner.presentation.filescanner.util.Status
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import com.ralrobex.cleancleaner.utils.getSDCardPath
import java.io.File

object FileUtil {

    /**
     * 2: the folder is on removable storage and no document tree is granted yet, 1: removable with
     * a granted tree, 0: anywhere else.
     */
    fun checkFolder(folder: File?, context: Context): Int {
        val removable = folder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && try {
            Environment.isExternalStorageRemovable(folder)
        } catch (e: IllegalArgumentException) {
            false
        }
        return when {
            !removable -> 0
            PreferencesProvider.uri == null -> 2
            else -> 1
        }
    }

    /**
     * Explains how to grant the SD card's tree; OK asks AnyFragmentActivity to open the picker,
     * Cancel stops the deletion (STOP_DELETE). [context] must be an activity.
     */
    fun guideDialogForLEXA(path: String, context: Context) {
        AlertDialog.Builder(context)
            .setTitle(R.string.sd_access_title)
            .setMessage(context.getString(R.string.sd_access_message, path))
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> FileScannerViewModel().getSendOnResult().value = true }
            .setNegativeButton(android.R.string.cancel) { _, _ -> stoppedModel().setStatus(Status.STOP_DELETE) }
            .show()
    }

    /**
     * The model whose deletion stopped for tree access (PERMISSION_DENIED), images or files: the
     * answer to the guide and the picker goes to it.
     */
    fun stoppedModel(): InterfaceViewModel =
        if (ImgViewModel().getStatus().value == Status.PERMISSION_DENIED) ImgViewModel() else FileScannerViewModel()

    /**
     * On removable storage with a granted tree deletes through the tree, taken as the volume root;
     * elsewhere a plain delete.
     */
    fun deleteFile(file: File, context: Context): Boolean {
        if (checkFolder(file.parentFile, context) != 1) return file.delete()
        var doc = DocumentFile.fromTreeUri(context, Uri.parse(PreferencesProvider.uri!!))
        for (name in file.path.removePrefix(context.getSDCardPath()).split('/')) {
            if (name.isNotEmpty()) doc = doc?.findFile(name)
        }
        return doc?.delete() ?: false
    }
}
