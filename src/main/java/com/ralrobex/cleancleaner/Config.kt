/*
 * String constants shared across the app: keys and on/off values for the boost and clean statuses,
 * the subscription flag and product id, cache list names, and markers for opening from
 * notifications.
 */
package com.ralrobex.cleancleaner

object Config {

  val BOOST_STATUS = "BOOST_STATUS"

  val BOOST_STATUS_ON = "BOOST_STATUS_ON"

  val BOOST_STATUS_OFF = "BOOST_STATUS_OFF"

  val CLEAN_STATUS = "CLEAN_STATUS"

  val CLEAN_STATUS_ON = "CLEAN_STATUS_ON"

  val CLEAN_STATUS_OFF = "CLEAN_STATUS_OFF"

  val HAS_SUBSCRIPTION = "has_subscription"

  val SUB_ID = "diff_no_ads_27"

  val CACHE_LIST = "CACHE_LIST"

  val ALTERNATIVE_CACHE_LIST = "ALTERNATIVE_CACHE_LIST"

  val OPEN_FROM_NOTIFY = "OPEN_FROM_NOTIFY"

  val OPEN_FROM_NOTIFY_EVENING = "OPEN_FROM_NOTIFY_EVENING"

  val OPEN_FROM_NOTIFY_DAY = "OPEN_FROM_NOTIFY_DAY"

}
