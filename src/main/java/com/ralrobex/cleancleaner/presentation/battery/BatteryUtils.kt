/*
 * Estimates remaining battery time as an "Xh Ym" string. A base number of minutes is picked by the
 * level's range, a mode code adds a bonus that grows with the level, and the total is split into
 * hours and minutes.
 */
package com.ralrobex.cleancleaner.presentation.battery

class BatteryUtils {

  companion object {
      // Base discharge time in minutes for each battery level range
      private val mapMode:Map<IntRange, Int> =  mapOf(
          0..5 to (20),
          6..10 to (30),
          11..15 to (45),
          16..25 to (90),
          26..35 to (140),
          36..50 to (320),
          51..65 to (450),
          66..75 to (550),
          76..85 to (855),
          86..100 to (1245)
      )

      /**
       * The last range containing the level sets the base, and a level outside 0..100 keeps 0. For
       * example, level 50 with mode "2" gives 320 + 120 + 250 = 690 minutes, shown as "11h 30m". A
       * null or unknown mode returns the fixed fallback string.
       */
      fun timeToDischarge(batteryLevel: Int, mode: String?): String {
          var sum = 0
          mapMode.forEach{
              if (batteryLevel in it.key) {
                  sum = it.value
              }
          }
          when (mode) {
              "0" -> return intToString(sum)
              "1" -> return intToString(sum + 120 + (batteryLevel) * 4)
              "2" -> return intToString(sum + 120 + (batteryLevel) * 5)
              "3" -> return intToString(sum + 120 + (batteryLevel) * 6)
          }
          return "2h 56m"
      }

      private fun intToString(input: Int): String {
          val hh = input / 60
          val mm = input % 60
          return "${hh}h ${mm}m"
      }
    }

}
