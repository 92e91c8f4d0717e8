/*
 * Drives the main cleaning screen: two view models report a status and a byte size, and buttons
 * open the cleaner or a file scanner screen. Each status observer swaps a progress bar with its
 * size text, and each size observer writes the formatted byte count. The scan buttons request
 * storage permissions first. They start a scan only while the model's status is still EMPTY, then
 * open the scanner fragment in a host activity. Both models are obtained for this fragment, so
 * their state lasts as long as the fragment does.
 */
package com.ralrobex.cleancleaner.presentation.filescanner

import android.Manifest
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralrobex.cleancleaner.AnyFragmentActivity
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.presentation.clean.work.CleanerActivity
import com.ralrobex.cleancleaner.presentation.filescanner.screenshot.ImgViewModel
import com.ralrobex.cleancleaner.presentation.filescanner.util.Status
import com.ralrobex.cleancleaner.utils.byteFormatter
import com.ralrobex.cleancleaner.utils.getInternalStoragePath
import com.ralrobex.cleancleaner.utils.getSDCardPath
import permissions.dispatcher.ktx.withPermissionsCheck

class MainCleaningFragment : Fragment(R.layout.fragment_main_cleaning) {

    companion object {
        fun newInstance() = MainCleaningFragment()
    }

    /**
     * Both models are held as InterfaceViewModel, so the same getStatus, getSize and findFiles
     * calls work for either concrete class.
     */
    private lateinit var fileModel: InterfaceViewModel
    private lateinit var imageModel: InterfaceViewModel


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so after a configuration change the same instance comes back
        // and a finished scan is not started again.
        fileModel = ViewModelProviders.of(this).get(FileScannerViewModel::class.java)
        imageModel = ViewModelProviders.of(this).get(ImgViewModel::class.java)

        // Tints the spinner with the primary color; context!! relies on the fragment being
        // attached, which holds while its view is being created.
        requireView().findViewById<ProgressBar>(R.id.fileProgressBar)
            .indeterminateDrawable
            .setColorFilter(ContextCompat.getColor(context!!, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN)


        requireView().findViewById<ProgressBar>(R.id.imgProgressBar)
            .indeterminateDrawable
            .setColorFilter(ContextCompat.getColor(context!!, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN)


        // LOADING means scanning, CANCELED..HIDE_FILE_LIST are the idle/finished states
        fileModel.getStatus().observe(this, Observer<Int> { t ->
            when (t) {
                // Any other status, such as EMPTY before a scan, leaves the bar and size text as
                // they are.
                Status.LOADING -> showFileProgress()
                in Status.CANCELED..Status.HIDE_FILE_LIST -> {
                    hideFileProgress()
                }
            }
        })

        imageModel.getStatus().observe(this, Observer<Int> { t ->
            when (t) {
                Status.LOADING -> showImageProgress()
                in Status.CANCELED..Status.HIDE_FILE_LIST -> {
                    hideImageProgress()
                }
            }
        })

        // The size must never be posted as null, since size!! would throw here.
        fileModel.getSize().observe(this, Observer { size ->
            requireView().findViewById<TextView>(R.id.fileSize).text = byteFormatter(size!!)
        })

        imageModel.getSize().observe(this, Observer { size ->
            requireView().findViewById<TextView>(R.id.imgSize).text = byteFormatter(size!!)
        })

        requireView().findViewById<AppCompatButton>(R.id.openCacheOptimization).setOnClickListener {
            startCleanScreen()
        }


        requireView().findViewById<AppCompatButton>(R.id.openImgOptimization).setOnClickListener {

            // Falls back to "/" when the fragment has no context or the helper returns null.
            val dir = context?.getInternalStoragePath() ?: "/"
            val sdCardPath = context?.getSDCardPath() ?: "/"


            // Both roots go into the vararg, so open ends up calling findFiles(dir, sdCardPath).
            open(fileModel, FileScannerFragment.TYPE_IMAGE, dir, sdCardPath )
        }

        requireView().findViewById<AppCompatButton>(R.id.openFileOptimization).setOnClickListener {

            val dir = context?.getInternalStoragePath() ?: "/"
            val sdCardPath = context?.getSDCardPath() ?: "/"

            open(fileModel, FileScannerFragment.TYPE_FILE, dir, sdCardPath )
        }

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            activity?.finish()
        }
    }

    /**
     * Gets its result only through the permission callback. A rationale proceeds at once, a denial
     * is only logged, and never-ask-again does nothing. So a scan or the scanner screen starts
     * only once both storage permissions are granted.
     */
    private fun open(model:InterfaceViewModel, fileType:String, vararg pathDirs: String) {
        withPermissionsCheck(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            onShowRationale = { request -> request.proceed() },
            onPermissionDenied = {
                Log.d("kkk", " denied")
            },
            onNeverAskAgain = {
            }) {
            // start a scan only if none has run yet
            if (model.getStatus().value == Status.EMPTY) {
                // The spread operator forwards the vararg paths unchanged, for example the
                // internal storage root followed by the SD card root.
                model.findFiles(*pathDirs)
            }
            // Runs each time permission is granted, even when a scan has already run, so the
            // screen can be reopened to see earlier results.
            startActivity(
                AnyFragmentActivity.getIntent(context,
                    FileScannerFragment.newInstance(fileType))
            )
        }
    }


    /**
     * The size text is made INVISIBLE, not GONE, so it keeps its layout space and the row does not
     * shift while the bar shows.
     */
    private fun showFileProgress() {
        requireView().findViewById<ProgressBar>(R.id.fileProgressBar)?.visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.fileSize)?.visibility = View.INVISIBLE
    }

    /**
     * Called for every status from CANCELED through HIDE_FILE_LIST, so a canceled scan shows the
     * size text again too.
     */
    private fun hideFileProgress() {

        requireView().findViewById<ProgressBar>(R.id.fileProgressBar)?.visibility =
            View.INVISIBLE
        requireView().findViewById<TextView>(R.id.fileSize)?.visibility = View.VISIBLE

    }

    private fun showImageProgress() {
        requireView().findViewById<ProgressBar>(R.id.imgProgressBar)?.visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.imgSize)?.visibility = View.INVISIBLE

    }

    private fun hideImageProgress() {

        requireView().findViewById<ProgressBar>(R.id.imgProgressBar)?.visibility =
            View.INVISIBLE
        requireView().findViewById<TextView>(R.id.imgSize)?.visibility = View.VISIBLE

    }


    /**
     * Unlike the scan buttons, it opens the cleaner with no permission check.
     */
    private fun startCleanScreen() {
        startActivity(Intent(activity, CleanerActivity::class.java))
    }

    private fun openSetting() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", context?.packageName, null)
        intent.data = uri
        startActivityForResult(intent, 1)
    }


}
