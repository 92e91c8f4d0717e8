/*
 * Binds one map entry to a row inflated from view_holder_info, putting the key in the name text
 * view and the value in the value text view.
 */
package com.ralrobex.cleancleaner.presentation.info

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralrobex.cleancleaner.R

class InfoVH(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.view_holder_info, parent, false)
) {

    fun bind(entry: Map.Entry<String, String>?) {
        itemView.findViewById<TextView>(R.id.name).text = entry?.key ?: ""
        // A null entry gives an empty name, and a null or empty value shows as "-", so the value
        // cell is never blank.
        itemView.findViewById<TextView>(R.id.value).text =
            if (entry?.value?.isEmpty() == true || entry?.value == null) {
                "-"
            } else {
                entry?.value
            }
    }
}
