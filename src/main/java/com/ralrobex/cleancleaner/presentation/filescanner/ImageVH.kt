/*
 * Shows one image file as a row, with a thumbnail instead of a name. bind stores the file, has
 * Glide load it by absolute path into the ImageView, and shows its formatted length and selection
 * state.
 */
package com.ralrobex.cleancleaner.presentation.filescanner

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.bumptech.glide.Glide
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.utils.byteFormatter
import java.io.File

class ImageVH(parent: ViewGroup): BaseFileVH(parent, R.layout.view_holder_image) {

    override fun bind(f: File?, isSelection: Boolean) {
        file = f
        // Glide ties the request to the ImageView, so rebinding a recycled row replaces the
        // earlier load.
        Glide.with(itemView.context).load(file?.absolutePath).into(itemView.findViewById<ImageView>(R.id.image))

        itemView.findViewById<TextView>(R.id.imageSize).text = file?.length()?.byteFormatter()
        itemView.findViewById<AppCompatCheckBox>(R.id.checkBox).isChecked = isSelection
    }
}
