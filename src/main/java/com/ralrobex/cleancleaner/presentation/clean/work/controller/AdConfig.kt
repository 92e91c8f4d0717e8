/*
 * Declares two compile-time integer constants, NUMBER_ADS and WHICH_ELEMENT, in one object.
 */
package com.ralrobex.cleancleaner.presentation.clean.work.controller

object AdConfig {
    const val NUMBER_ADS = 5
    const val WHICH_ELEMENT = 4
}
