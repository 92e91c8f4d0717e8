/*
 * Row holder that shows an app's icon, name, formatted cache size and warning icon, and runs a
 * stored callback when the row is tapped. Each bind replaces the callback, so the one listener set
 * in init always acts for the item currently shown.
 */
package com.ralrobex.cleancleaner.presentation.clean.work.controller

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.presentation.clean.work.model.DrawableCacheItem
import com.ralrobex.cleancleaner.utils.byteFormatter

class CacheVH(layoutInflater: LayoutInflater, viewGroup: ViewGroup) :
    RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.cache_vh, viewGroup, false)),
    View.OnClickListener {
    var openAppSettings: (() -> Unit)? = null
    init {
        // Registered once per holder, because the action it runs is taken from openAppSettings at
        // tap time.
        itemView.setOnClickListener(this@CacheVH)
    }

    fun bind(item: DrawableCacheItem, alarm: Boolean,isAlternativeCacheList:Boolean, onClickListener: () -> Unit) {

        openAppSettings = onClickListener
        Glide.with(itemView.context)
            .load(item.icon)
            .into(itemView.findViewById<ImageView>(R.id.ivIcon))
        itemView.findViewById<TextView>(R.id.tvName).text = item.applicationName
       // Alternative lists blank the size text, which also clears a value left from an earlier
       // bind of a recycled holder.
       if(isAlternativeCacheList) itemView.findViewById<TextView>(R.id.tvCacheSize).text = ""
        else itemView.findViewById<TextView>(R.id.tvCacheSize).text = item.cacheSize.byteFormatter()

        // INVISIBLE keeps the icon's space, so the row layout is the same whether or not it is
        // flagged.
        if (alarm)itemView.findViewById<ImageView>(R.id.ivAlarm).visibility = View.VISIBLE
        else itemView.findViewById<ImageView>(R.id.ivAlarm).visibility = View.INVISIBLE
    }

    override fun onClick(v: View?) {
        // A tap before the first bind does nothing, because the callback is still null.
        openAppSettings?.invoke()
    }


}
