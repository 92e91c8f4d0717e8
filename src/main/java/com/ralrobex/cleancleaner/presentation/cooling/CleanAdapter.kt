/*
 * Binds a nullable list of CleanApp entries into cards showing the size text and icon; a null list
 * reports zero items. The adapter reads the list it was given on every bind, so whoever changes
 * that list must notify the adapter, as CleaningFragment.remove does. updateData swaps the list
 * and redraws everything.
 */
package com.ralrobex.cleancleaner.presentation.cooling

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralrobex.cleancleaner.R
import kotlinx.android.synthetic.main.clean_holder.view.*

class CleanAdapter(var cleanApps: List<CleanApp>?) :
      RecyclerView.Adapter<CleanAdapter.CleanViewHolder>() {

    fun updateData(cleanApps: List<CleanApp>?) {
        this.cleanApps = cleanApps
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CleanViewHolder {
        return CleanViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return cleanApps?.size ?: 0
    }

    override fun onBindViewHolder(holder: CleanViewHolder, position: Int) {
        holder.bind(cleanApps?.get(position))
    }

    inner class CleanViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.clean_holder,
                parent,
                false
            )
        ) {
        fun bind(cleanApp: CleanApp?) {
            itemView.size.text=cleanApp?.size
            itemView.icon.setImageDrawable(cleanApp?.image)
        }
    }
}
