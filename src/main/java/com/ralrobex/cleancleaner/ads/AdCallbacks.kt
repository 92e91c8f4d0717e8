package com.ralrobex.cleancleaner.ads

interface AdCallbacks {
    fun onAdClosed()
}
