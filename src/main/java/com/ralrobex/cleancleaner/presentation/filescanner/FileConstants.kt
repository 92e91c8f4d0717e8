package com.ralrobex.cleancleaner.presentation.filescanner

/**
 * Holds one shared integer constant, URI_REQUEST, for this package.
 */
object FileConstants {
    const val URI_REQUEST = 3
}
