/*
 * Shows a scanned list of files or images and lets the user sort it, select entries and delete
 * them, with the screen following scan and delete progress. The type argument picks ImgViewModel
 * or FileScannerViewModel, and both are used only through InterfaceViewModel. The model's LiveData
 * streams drive the views: files go to FileAdapter, status picks one of the state methods, size
 * fills the totals, and sortedType makes the model re-sort. Adapter selection callbacks update
 * selectedFiles and enable or disable the clean button, which opens a confirmation dialog. The
 * model must be assigned before the adapter and the observers are created, because both read it.
 */
package com.ralrobex.cleancleaner.presentation.filescanner

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.presentation.filescanner.InterfaceViewModel.SortedType
import com.ralrobex.cleancleaner.presentation.filescanner.screenshot.ImgViewModel
import com.ralrobex.cleancleaner.presentation.filescanner.util.Status
import com.ralrobex.cleancleaner.utils.byteFormatter
import com.ralrobex.cleancleaner.utils.openFileFromApp
import java.io.File

/**
 * The fragment is also the toolbar's menu listener, so the sort items are handled in
 * onMenuItemClick.
 */
class FileScannerFragment : Fragment(R.layout.fragment_file_scanner), Toolbar.OnMenuItemClickListener {
    companion object {
        private const val ARG_TYPE = "ARG_TYPE"
        const val TYPE_FILE = "TYPE_FILE"
        const val TYPE_IMAGE = "TYPE_IMAGE"

        /**
         * The type is stored under ARG_TYPE. Only TYPE_IMAGE selects the image model; TYPE_FILE,
         * any other string or a missing argument falls back to FileScannerViewModel.
         */
        fun newInstance(type: String): FileScannerFragment {
            val args = Bundle().apply {
                putString(ARG_TYPE, type)
            }
            return FileScannerFragment().apply {
                arguments = args
            }
        }
    }

    private lateinit var adapter: FileAdapter
    private lateinit var model: InterfaceViewModel
    /**
     * Holds the count last reported by the adapter callback and is read only for the confirmation
     * dialog's message.
     */
    private var selectedFiles = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.apply {
            // The menu is inflated here once; loadingOn clears it and loadingOff inflates it
            // again.
            findViewById<Toolbar>(R.id.toolbarFileScanner).inflateMenu(R.menu.file_scanner)
            findViewById<Toolbar>(R.id.toolbarFileScanner).setNavigationOnClickListener {
                activity?.finish()
            }
            findViewById<Toolbar>(R.id.toolbarFileScanner).setOnMenuItemClickListener(this@FileScannerFragment)
        }

        // ViewModelProviders scopes the model to this fragment, so the same instance comes back
        // while the fragment lives.
        model =
            when (arguments?.getString(ARG_TYPE)) {
                TYPE_IMAGE -> ViewModelProviders.of(this@FileScannerFragment)
                    .get(ImgViewModel::class.java)

                else -> ViewModelProviders.of(this@FileScannerFragment)
                    .get(FileScannerViewModel::class.java)
            }
        // Sorting starts at 0 before any observer is attached, so the files observer below can
        // tell that no order has been chosen yet.
        model.setSortedType(0)

        // The adapter receives a selection callback and the model's getViewHolder, so the model
        // decides how each row is built.
        adapter = FileAdapter(object : FileAdapter.SelectFile {
            override fun onFileSelected(file: File?, isSelectedAll: Boolean, count: Int) {
                selectedFiles = count
                requireView().findViewById<AppCompatCheckBox>(R.id.checkBoxAll).isChecked =
                    isSelectedAll
                // For example, count 3 leaves the clean button clickable with a red tint, while
                // count 0 makes it grey and not clickable.
                if (count > 0) stateSelectedSomeFiles() else stateNoSelectedFiles()
            }
        }, model::getViewHolder)

        model.getFiles().observe(this, Observer {
            // Only while sortedType is still 0 does a non-empty list switch it to SIZE_DOWN
            // (largest first). After that it stays non-zero, so later updates keep the order the
            // user chose.
            if (!it.isNullOrEmpty() && model.getSortedType().value == 0) {
                model.setSortedType(SortedType.SIZE_DOWN)
            }
            adapter.updateList(it)
        })

        // CANCELED also marks a finished scan; HIDE_FILE_LIST closes the screen. Any other value
        // leaves the screen unchanged.
        model.getStatus().observe(this, Observer {
            when (it) {
                Status.EMPTY -> stateFilesNotFount()
                Status.LOADING -> stateLoading()
                Status.CANCELED -> {
                    // After a cancel, a null or empty list shows the not-found message; otherwise
                    // the list returns with the clean button disabled, whatever was selected
                    // before.
                    if (model.getFiles().value.isNullOrEmpty()) stateFilesNotFount()
                    else stateNoSelectedFiles()
                }
                Status.CLEARED -> stateCleared()
                Status.PERMISSION_GRANTED -> statePermissionGranted()
                Status.STOP_DELETE -> stateStopDelete()
                Status.HIDE_FILE_LIST -> stateHide()
            }
        })

        // The same formatted total fills both the found label and the progress text.
        model.getSize().observe(this, Observer {
            view.findViewById<TextView>(R.id.fileSize).text =
                TextUtils.concat(getString(R.string.found), " ", byteFormatter(it))
            view.findViewById<TextView>(R.id.progress).text = byteFormatter(it)
        })

        // NAME sorts by name descending. 0 and any other value leave the order untouched.
        model.getSortedType().observe(this, Observer {
            when (it) {
                SortedType.SIZE_UP -> {
                    // compareBy on length() puts smaller files first, so a 10 B file comes before
                    // a 2 KB one.
                    model.sortedFileList(compareBy { it.length() })
                }
                SortedType.SIZE_DOWN -> {
                    model.sortedFileList(compareByDescending { it.length() })
                }
                SortedType.NAME -> {
                    model.sortedFileList(compareByDescending { it.name })
                }
            }
        })

        adapter.apply {
            clickListener = object : FileAdapter.ClickListener {
                override fun onClick(file: File?) {
                    // Opening a file is skipped when the fragment has no context.
                    context?.let { openFileFromApp(it, file) }
                }

                override fun onLongClick(view: View, file: File?): Boolean {
                    // A long press shows the file's absolute path in a dialog whose ok button only
                    // closes it.
                    AlertDialog.Builder(context!!)
                        .setTitle("Path")
                        .setMessage(file?.absolutePath).setPositiveButton("ok") { _, _ ->
                        }
                        .create()
                        .show()
                    return false
                }
            }
        }
        // The layout manager comes from the model, so the image and file models can each set their
        // own.
        view.findViewById<RecyclerView>(R.id.fileRecycler).layoutManager = model.getLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.fileRecycler).adapter = adapter
        requireView().findViewById<AppCompatCheckBox>(R.id.checkBoxAll).setOnClickListener {
            // The checkbox has already toggled when the click arrives, so its new checked state is
            // passed straight to adapter.selectAll.
            requireView().findViewById<AppCompatCheckBox>(R.id.checkBoxAll).isChecked.let {
                adapter.selectAll = it
            }
        }
        requireView().findViewById<AppCompatButton>(R.id.cleanFiles).setOnClickListener {
            // The dialog is built on each click, so its message uses the current selectedFiles.
            openDialog(arguments).show()
        }
    }


    /**
     * Resets the status to CANCELED before finishing, so it no longer holds HIDE_FILE_LIST.
     */
    private fun stateHide() {
        model.setStatus(Status.CANCELED)
        activity?.finish()
    }

    /**
     * Shows the container with the not-found text, hides the list, makes select-all and the clean
     * button not clickable, and tints the button grey.
     */
    private fun stateFilesNotFount() {
        loadingOff()
        view?.findViewById<ConstraintLayout>(R.id.recucler)?.visibility = View.VISIBLE
        view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.filesNotFount)?.visibility = View.VISIBLE
        requireView().findViewById<AppCompatCheckBox>(R.id.checkBoxAll).isClickable = false
        requireView().findViewById<AppCompatButton>(R.id.cleanFiles).isClickable = false
        requireView().findViewById<RecyclerView>(R.id.fileRecycler).visibility = View.INVISIBLE
        ViewCompat.setBackgroundTintList(
            requireView().findViewById(R.id.cleanFiles),
            ContextCompat.getColorStateList(context!!, R.color.btn_grey)
        )
    }

    /**
     * Shows the list with select-all usable, while the clean button stays grey and not clickable
     * until something is selected.
     */
    private fun stateNoSelectedFiles() {
        loadingOff()
        view?.findViewById<ConstraintLayout>(R.id.recucler)?.visibility = View.VISIBLE
        view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.filesNotFount)?.visibility = View.GONE
        requireView().findViewById<AppCompatCheckBox>(R.id.checkBoxAll).isClickable = true
        requireView().findViewById<AppCompatButton>(R.id.cleanFiles).isClickable = false
        requireView().findViewById<RecyclerView>(R.id.fileRecycler).visibility = View.VISIBLE
        ViewCompat.setBackgroundTintList(
            requireView().findViewById(R.id.cleanFiles),
            ContextCompat.getColorStateList(context!!, R.color.btn_grey)
        )
    }

    /**
     * Same layout as stateNoSelectedFiles, except the clean button is clickable and tinted red.
     */
    private fun stateSelectedSomeFiles() {
        loadingOff()
        view?.findViewById<ConstraintLayout>(R.id.recucler)?.visibility = View.VISIBLE
        view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.filesNotFount)?.visibility = View.GONE
        requireView().findViewById<AppCompatCheckBox>(R.id.checkBoxAll).isClickable = true
        requireView().findViewById<AppCompatButton>(R.id.cleanFiles).isClickable = true
        requireView().findViewById<RecyclerView>(R.id.fileRecycler).visibility = View.VISIBLE
        ViewCompat.setBackgroundTintList(
            requireView().findViewById(R.id.cleanFiles),
            ContextCompat.getColorStateList(context!!, R.color.btn_red)
        )
    }

    /**
     * Starts from the no-selection layout. If the list is now null or empty, the button becomes a
     * green, not clickable cleared label and select-all is unchecked and locked.
     */
    private fun stateCleared() {
        stateNoSelectedFiles()
        if (model.getFiles().value.isNullOrEmpty()) {
            requireView().findViewById<AppCompatCheckBox>(R.id.checkBoxAll).isClickable = false
            requireView().findViewById<AppCompatCheckBox>(R.id.checkBoxAll).isChecked = false
            requireView().findViewById<AppCompatButton>(R.id.cleanFiles).text =
                getString(R.string.cleared)
            requireView().findViewById<AppCompatButton>(R.id.cleanFiles).isClickable = false
            ViewCompat.setBackgroundTintList(
                requireView().findViewById(R.id.cleanFiles),
                ContextCompat.getColorStateList(context!!, R.color.btn_green)
            )
        }
    }

    /**
     * Deletion of the selected files runs again through the adapter with the model once permission
     * is reported.
     */
    private fun statePermissionGranted() {
        adapter.deleteSelectedFiles(context, model)
    }

    /**
     * Deleting stops with the selected-files layout restored, so the clean button can be pressed
     * again.
     */
    private fun stateStopDelete() {
        stateSelectedSomeFiles()
    }

    private fun stateLoading() {
        // The toolbar title changes and the sort menu is cleared while loading.
        loadingOn()
        view?.findViewById<ConstraintLayout>(R.id.recucler)?.visibility = View.GONE
        view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.VISIBLE
    }

    private fun loadingOn() {
        view?.findViewById<TextView>(R.id.toolbarTitle)?.text =
            getString(R.string.phone_cleaning)
        requireView().findViewById<Toolbar>(R.id.toolbarFileScanner).menu.clear()
    }

    private fun loadingOff() {
        view?.findViewById<TextView>(R.id.toolbarTitle)?.text =
            model.getTitle(context)
        // Toolbar.inflateMenu adds items to the existing menu, so this check stops duplicates from
        // appearing each time loading ends.
        if (!requireView().findViewById<Toolbar>(R.id.toolbarFileScanner).menu.hasVisibleItems())
            requireView().findViewById<Toolbar>(R.id.toolbarFileScanner)
                .inflateMenu(R.menu.file_scanner)
    }

    /**
     * The dialog needs an activity; if there is none, an IllegalStateException is thrown instead
     * of returning a dialog.
     */
    private fun openDialog(savedInstanceState: Bundle?): Dialog = activity?.let {
        val builder = AlertDialog.Builder(it)
        builder.setTitle(getString(R.string.delete_selecting_files))
            .setMessage(getString(R.string.selected_filed, selectedFiles))
            .setPositiveButton(getString(R.string.remove)) { dialog, id ->
                openFragment(
                    FileCleaningProgressFragment.newInstance(
                        arguments?.getString(
                            ARG_TYPE
                        ) ?: ""
                    )
                )
                // The progress fragment is added first, which also resets status to CANCELED;
                // deletion then starts and the dialog closes. The negative button has no listener
                // and only dismisses the dialog.
                adapter.deleteSelectedFiles(context, model)
                dialog.cancel()
            }
            .setNegativeButton(
                getString(android.R.string.no),
                null
            )
        builder.create()
    } ?: throw IllegalStateException("Activity cannot be null")

    private fun openFragment(fragment: Fragment) {
        // Status goes back to CANCELED before the progress fragment is added on top of this screen.
        model.setStatus(Status.CANCELED)
        activity?.supportFragmentManager?.let {
            // The progress fragment is added rather than replacing this one, so this screen stays
            // underneath and keeps observing. The back-stack entry is named after its class.
            it.beginTransaction().add(R.id.container, fragment)
                .addToBackStack(fragment::class.java.name)
                .commit()
        }
    }

    /**
     * itemId is non-null only when item is non-null, so item!! is safe inside the matched
     * branches.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.sort_size_up -> {
                // The sort type is set only when the item was not already checked, so tapping the
                // checked item again does not trigger another sort. Both sort ids return true, and
                // any other item returns false.
                if (!item!!.isChecked)
                    model.setSortedType(SortedType.SIZE_UP)
                item.isChecked = true
                return true
            }
            R.id.sort_size_down -> {
                if (!item!!.isChecked)
                    model.setSortedType(SortedType.SIZE_DOWN)
                item.isChecked = true
                return true
            }
            else -> {
                return false
            }
        }
    }

}
