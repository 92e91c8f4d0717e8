package com.ralrobex.cleancleaner.ads

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.ralrobex.cleancleaner.R

/**
 * Shows the rows of [adapter] and, while native ads are loaded, one ad row after every [every]
 * content rows, cycling through the ads. Without ads it is exactly [adapter].
 */
class AdWrapperAdapter(
    private val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
    private val every: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var ads: List<UnifiedNativeAd> = emptyList()

    init {
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(start: Int, count: Int) = notifyDataSetChanged()
            override fun onItemRangeInserted(start: Int, count: Int) = notifyDataSetChanged()
            override fun onItemRangeRemoved(start: Int, count: Int) = notifyDataSetChanged()
            override fun onItemRangeMoved(from: Int, to: Int, count: Int) = notifyDataSetChanged()
        })
    }

    fun insertAds(list: List<UnifiedNativeAd>?) {
        ads = list.orEmpty()
        notifyDataSetChanged()
    }

    /** Positions every, 2 * every + 1, ... are ads while ads are loaded. */
    fun isAd(position: Int) = ads.isNotEmpty() && (position + 1) % (every + 1) == 0

    /** The wrapped adapter's position of a content row. */
    fun contentIndex(position: Int) = if (ads.isEmpty()) position else position - position / (every + 1)

    override fun getItemCount(): Int {
        val count = adapter.itemCount
        return if (ads.isEmpty()) count else count + count / every
    }

    override fun getItemViewType(position: Int) =
        if (isAd(position)) AD_TYPE else adapter.getItemViewType(contentIndex(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType != AD_TYPE) return adapter.onCreateViewHolder(parent, viewType)
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_holder_native_ad, parent, false) as UnifiedNativeAdView
        view.headlineView = view.findViewById(R.id.adHeadline)
        view.bodyView = view.findViewById(R.id.adBody)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (!isAd(position)) return adapter.onBindViewHolder(holder, contentIndex(position))
        val ad = ads[position / (every + 1) % ads.size]
        val view = holder.itemView as UnifiedNativeAdView
        (view.headlineView as TextView).text = ad.headline
        (view.bodyView as TextView).text = ad.body
        view.setNativeAd(ad)
    }

    companion object {
        private const val AD_TYPE = Int.MAX_VALUE
    }
}
