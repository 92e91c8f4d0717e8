/*
 * Base view holder for file rows: it inflates the given layout without attaching it, and sends
 * click, long-click and checkbox taps to whatever file and listeners are assigned at the time of
 * the tap. Subclasses only implement bind, and listeners set after construction still take effect.
 */
package com.ralrobex.cleancleaner.presentation.filescanner

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.ralrobex.cleancleaner.R
import java.io.File

abstract class BaseFileVH(parent: ViewGroup, @LayoutRes layoutId: Int) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {
    var file: File? = null
    var listener: FileAdapter.ClickListener? = null
    var selectedListener: FileAdapter.SelectFile? = null

    init {
        itemView.setOnClickListener {
            listener?.onClick(file)
        }
        itemView.setOnLongClickListener {
            listener?.onLongClick(it, file) ?: false
        }
        // Sends the checkbox state as it is after the tap, always with a count of 0; the adapter's
        // own listener ignores that count.
        itemView.findViewById<AppCompatCheckBox>(R.id.checkBox).setOnClickListener {
            selectedListener?.onFileSelected(
                file,
                itemView.findViewById<AppCompatCheckBox>(R.id.checkBox).isChecked,
                0
            )
        }
    }

    abstract fun bind(f: File?, isSelection: Boolean)
}
