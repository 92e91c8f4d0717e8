/*
 * Shows a list of files in a RecyclerView and tracks which ones the user has checked. Lists enter
 * through updateList into an AsyncListDiffer. Holders come from the getViewHolder factory and
 * receive the click listener plus an internal selection listener. Checkbox taps and selectAll
 * update selectedFileSet, then report to the outer SelectFile with a null file, whether every row
 * is selected, and the count. deleteSelectedFiles hands that set to the view model and clears it
 * once the model calls back.
 */
package com.ralrobex.cleancleaner.presentation.filescanner

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.io.File

class FileAdapter(
    var selected: SelectFile?,
    var getViewHolder: (ViewGroup) -> BaseFileVH,
) : RecyclerView.Adapter<BaseFileVH>() {

    /**
     * Setting this forces a full rebind, so existing holders pick up the new listener through
     * onBindViewHolder.
     */
    var clickListener: FileAdapter.ClickListener? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    private val selectedFileSet by lazy { arrayListOf<File>() }

    private val asyncListDiffer = AsyncListDiffer(this, object : DiffUtil.ItemCallback<File>() {
        override fun areItemsTheSame(oldItem: File, newItem: File): Boolean {
            // Rows count as the same item when File hash codes match; contents also compare
            // length, so a file whose size changed gets rebound.
            return oldItem.hashCode() == newItem.hashCode()
        }

        override fun areContentsTheSame(oldItem: File, newItem: File): Boolean {
            return oldItem.absolutePath == newItem.absolutePath && oldItem.length() == newItem.length()
        }
    })

    private val selectedListener = object : SelectFile {
        override fun onFileSelected(file: File?, isChecked: Boolean, count: Int) {
            if (file != null) {
                if (isChecked)
                    selectedFileSet.add(file)
                else
                    selectedFileSet.remove(file)
            }
           // Reports the whole-list state rather than the tapped file: with 4 rows and 4 checked,
           // this sends (null, true, 4).
           selected?.onFileSelected(
                null,
                (selectedFileSet.size == itemCount),
                selectedFileSet.size
            )
        }
    }

    fun updateList(newList: List<File>) {
        // Clearing first leaves the differ no old list to compare, so the new list is inserted at
        // once instead of being diffed in the background.
        asyncListDiffer.submitList(null)
        asyncListDiffer.submitList(newList)
    }

    private fun getItem(index: Int): File {
        return asyncListDiffer.currentList[index]
    }

    var selectAll: Boolean = false
        set(value) {
            if (value) {
                selectedFileSet.clear()
                selectedFileSet.addAll(asyncListDiffer.currentList)
                notifyDataSetChanged()
            } else {
                selectedFileSet.clear()
                notifyDataSetChanged()
            }
            field = value
            selected?.onFileSelected(
                null,
                (selectedFileSet.size == itemCount),
                selectedFileSet.size
            )
        }

    fun deleteSelectedFiles(context: Context?, model: InterfaceViewModel) {
        context ?: return

        // The set is emptied only in the model's callback, so it stays filled while the deletion
        // runs.
        model.deleteFiles(selectedFileSet, context) {
            selectedFileSet.clear()
        }
    }

    interface SelectFile {
        fun onFileSelected(file: File?, isSelected: Boolean, count: Int)
    }

    interface ClickListener {
        fun onClick(file: File?)
        fun onLongClick(view: View, file: File?): Boolean
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseFileVH {
        val holder = getViewHolder(parent)
        holder.listener = clickListener
        holder.selectedListener = selectedListener
        return holder
    }

    override fun getItemCount(): Int {
        return asyncListDiffer.currentList.size
    }

    override fun onBindViewHolder(holder: BaseFileVH, position: Int) {
        // Rebinding hands on a listener set after the holder was created.
        holder.listener = clickListener
        holder.bind(getItem(position), selectedFileSet.contains(getItem(position)))
    }
}
