/*
 * Binds a fixed list of app cache entries to rows and gives each row a click callback. The
 * callback asks the OpenSettings receiver to open that entry's app settings.
 */
package com.ralrobex.cleancleaner.presentation.clean.work.controller

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralrobex.cleancleaner.presentation.clean.work.model.DrawableCacheItem

class CacheAdapter (val list: List<DrawableCacheItem>,
                     val clicker: OpenSettings,
                    val isAlternativeCacheList:Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return CacheVH(inflater, parent)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as CacheVH).bind(list[position], isAlarm(list[position].cacheSize),isAlternativeCacheList, {
            clicker.openAppSettings(
                list[position].packageName
            )
        })
    }

    // Caches larger than 50 MB are flagged
    private fun isAlarm (cacheSize:Long):Boolean{
        // 52_428_800 is 50 × 1024 × 1024 bytes, and a cache of exactly that size is not flagged.
        return cacheSize > 52_428_800
    }
}
