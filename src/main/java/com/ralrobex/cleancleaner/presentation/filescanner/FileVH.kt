/*
 * Shows one non-image file as a row. bind stores the file in the base holder's file property,
 * writes its name and formatted length, and sets the checkbox from isSelection. A null file sets
 * both texts to null.
 */
package com.ralrobex.cleancleaner.presentation.filescanner

import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.utils.byteFormatter
import java.io.File

class FileVH(parent: ViewGroup) : BaseFileVH(parent, R.layout.view_holder_file) {
    override fun bind(f: File?, isSelection: Boolean) {
        file = f
        itemView.findViewById<TextView>(R.id.fileName).text = f?.name
        itemView.findViewById<TextView>(R.id.fileSize).text = f?.length()?.byteFormatter()
        itemView.findViewById<AppCompatCheckBox>(R.id.checkBox).isChecked = isSelection
    }
}
