/*
 * Records analytics through the Amplitude SDK's shared default instance, with no state kept here.
 * The plain methods each log one fixed event name, while the set methods send an Identify that
 * attaches a user property to the current user.
 */
package com.ralrobex.cleancleaner.utils

import com.amplitude.api.Amplitude
import com.amplitude.api.Identify

object Analytics {

    val show_notification = "show_notification"
    val show_notification_evening = "show_notification_evening"

    val start = "start"
    val open_from_notify = "open_from_notify"
    val open_from_notify_evening = "open_from_notify_evening"

    val error_boot = "error_boot"

    val show_prem_screen = "show_prem_screen"
    val click_buy = "click_buy"
    val make_purchase = "make_purchase"

    val set_ver = "set_ver"

    /**
     * These strings are user property keys sent through Identify, while the names above are event
     * names passed to logEvent.
     */
    val INSTALL_DAY = "INSTALL_DAY"
    val NOTIFY_COUNT = "NOTIFY_COUNT"
    val NOTIFY_COUNT_EVENING = "NOTIFY_COUNT_EVENING"
    val AB = "AB"

    fun setVersion() {
        Amplitude.getInstance().logEvent(set_ver)
    }

    fun makePurchase() {
        Amplitude.getInstance().logEvent(make_purchase)
    }

    fun showPremScreen() {
        Amplitude.getInstance().logEvent(show_prem_screen)
    }

    fun clickBuy() {
        Amplitude.getInstance().logEvent(click_buy)
    }

    fun setABVersion(version: String) {
        // setOnce keeps the first value the user received, so calling with "A" and later "B"
        // leaves the property at "A".
        val identify = Identify().setOnce(AB, version)
        Amplitude.getInstance().identify(identify)
    }

    fun setInstallDay(day: String) {
        // setOnce means the install day recorded first stays fixed even if this runs again on
        // later days.
        val identify = Identify().setOnce(INSTALL_DAY, day)
        Amplitude.getInstance().identify(identify)
    }

    fun setCountNotify(notifyCount: String) {
        // set overwrites on every call, so the property always shows the latest count passed in,
        // e.g. "3" replaces "2".
        val identify = Identify().set(NOTIFY_COUNT, notifyCount)
        Amplitude.getInstance().identify(identify)
    }

    fun setCountNotifyEvening(notifyCount: String) {
        val identify = Identify().set(NOTIFY_COUNT_EVENING, notifyCount)
        Amplitude.getInstance().identify(identify)
    }

    fun showNotificationEvening() {
        Amplitude.getInstance().logEvent(show_notification_evening)
    }

    fun showNotification() {
        Amplitude.getInstance().logEvent(show_notification)
    }

    fun openFromNotify() {
        Amplitude.getInstance().logEvent(open_from_notify)
    }

    fun openFromNotifyEvening() {
        Amplitude.getInstance().logEvent(open_from_notify_evening)
    }

    fun start() {
        Amplitude.getInstance().logEvent(start)
    }

    fun errorBoot() {
        Amplitude.getInstance().logEvent(error_boot)
    }

}
