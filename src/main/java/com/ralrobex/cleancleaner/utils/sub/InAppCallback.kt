/*
 * Declares one callback method, trialSucces, for implementers to provide.
 */
package com.ralrobex.cleancleaner.utils.sub

interface InAppCallback {
    fun trialSucces()
}
