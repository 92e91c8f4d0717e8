/*
 * Serializable record of one app's package, label, icon string and cache size.
 */
package com.ralrobex.cleancleaner.presentation.clean.work.model

import java.io.Serializable

data class CacheItem(
    var packageName: String,
    var applicationName: String,
    var iconStats: String,
    var cacheSize: Long
) : Serializable
