/*
 * Cache entry that holds a Drawable icon for display and, unlike CacheItem, is not Serializable.
 */
package com.ralrobex.cleancleaner.presentation.clean.work.model

import android.graphics.drawable.Drawable

data class DrawableCacheItem (
    var packageName: String,
    var applicationName: String,
    var cacheSize: Long,
    var icon: Drawable
)
