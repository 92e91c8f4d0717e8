/*
 * Callback a screen implements to open the settings for a given package name.
 */
package com.ralrobex.cleancleaner.presentation.clean.work.controller

interface OpenSettings {
    fun openAppSettings(packageName:String)
}
