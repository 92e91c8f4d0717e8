/*
 * Shows the entries of a string map as a RecyclerView list, one InfoVH row per entry. The entries
 * are copied to a list at construction, so positions follow the map's iteration order.
 */
package com.ralrobex.cleancleaner.presentation.info

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class InfoAdapter(infoMap: Map<String, String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var listEntry: List<Map.Entry<String, String>>? = infoMap.entries.toList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InfoVH {
        return InfoVH(parent)
    }

    override fun getItemCount(): Int = listEntry?.size ?: 0

    /**
     * The cast holds because onCreateViewHolder builds an InfoVH for every view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as InfoVH).bind(listEntry?.get(position))
    }
}
