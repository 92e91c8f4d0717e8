/*
 * Serializable wrapper around a list of CacheItem entries, which are Serializable too.
 */
package com.ralrobex.cleancleaner.presentation.clean.work.model

import java.io.Serializable

data class Cache (
    var cacheList:List<CacheItem>
) : Serializable
