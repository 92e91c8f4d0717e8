/*
 * Integer status codes from 0 to 7, each a distinct plain constant instead of an enum value.
 */
package com.ralrobex.cleancleaner.presentation.filescanner.util

object Status {
    const val EMPTY = 0
    const val LOADING = 1
    const val CANCELED = 2
    const val CLEARED = 3
    const val PERMISSION_DENIED = 4
    const val PERMISSION_GRANTED = 5
    const val STOP_DELETE = 6
    const val HIDE_FILE_LIST = 7
}
