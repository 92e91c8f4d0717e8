/*
 * Collects device build properties into a string map held in the companion object, so every
 * InfoViewModel instance reads and writes the same map. When phone-state permission is granted, it
 * also adds the serial and IMEI. The constructor fills the build entries through getBuildInfo.
 * getSerial must then be called with a Context to add the two identifier entries, and
 * systemInfoMap exposes the result. getDateApi is a separate lookup from SDK level to a release
 * date string.
 */
package com.ralrobex.cleancleaner.presentation.info

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModel

import java.lang.reflect.Field

class InfoViewModel @Throws(IllegalAccessException::class) constructor() : ViewModel() {

    init {
        getBuildInfo()
    }

    /**
     * Returns the shared map itself rather than a copy, so later getSerial calls change what a new
     * reader sees.
     */
    val systemInfoMap: Map<String, String>
        get() = sharedInfoMap

    /**
     * Returns early when context is null or READ_PHONE_STATE is not granted, which leaves any
     * Serial and IMEI entries from an earlier call in place.
     */
    fun getSerial(context: Context?) {
        if (context == null) return
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d("kkk", "no perm")
            return
        }
        // From Android 10 ordinary apps are refused both identifiers, whatever permission they hold.
        val serial = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Build.getSerial()
            } else {
                Build.SERIAL
            }
        } catch (e: SecurityException) {
            // A refused serial read stores Build.UNKNOWN instead of throwing.
            Build.UNKNOWN
        }
        sharedInfoMap["Serial"] = serial
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val imei = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                telephonyManager.imei
            } else {
                telephonyManager.deviceId
            }
        } catch (e: SecurityException) {
            null
        }
        // A refused or null IMEI is stored as an empty string, which InfoVH then shows as "-".
        sharedInfoMap["IMEI"] = imei ?: ""
    }

    @Throws(IllegalAccessException::class)
    private fun getBuildInfo() {
        // Resolve the version code name by matching VERSION_CODES constants against the running SDK level
        val fields: Array<Field> = Build.VERSION_CODES::class.java.fields
        val codeNames: MutableList<Field> = ArrayList()
        for (field in fields) {
            // For static fields, getInt ignores its argument, so the class object passed here only
            // fills the parameter. At level 29, for example, the constant Q matches.
            if (field.type == Int::class.java && field.getInt(Build.VERSION_CODES::class) == Build.VERSION.SDK_INT) {
                codeNames.add(field)
            }
        }
        var version = "UNKNOWN"
        // If several constant names share the running level, the last in getFields order wins.
        // With no match, the name stays UNKNOWN.
        for (field in codeNames) {
            version = field.name
        }
        sharedInfoMap["Model"] = Build.MODEL
        sharedInfoMap["sdk"] = Build.VERSION.SDK_INT.toString()
        sharedInfoMap["VERSION_NAME"] = version
        sharedInfoMap["Manufacturer"] = Build.MANUFACTURER
        sharedInfoMap["ID"] = Build.ID
        sharedInfoMap["Brand"] = Build.BRAND
        sharedInfoMap["Type"] = Build.TYPE
        sharedInfoMap["User"] = Build.USER
        // BASE is a VERSION_CODES constant, so this entry is a fixed number and does not describe
        // the device.
        sharedInfoMap["Base"] = Build.VERSION_CODES.BASE.toString()
        sharedInfoMap["SDK"] = Build.VERSION.SDK
        sharedInfoMap["Board"] = Build.BOARD
        sharedInfoMap["Host"] = Build.HOST
        sharedInfoMap["Fingerprint"] = Build.FINGERPRINT
        sharedInfoMap["Hardware"] = Build.HARDWARE
        sharedInfoMap["Display"] = Build.DISPLAY
        sharedInfoMap["codename"] = Build.VERSION.CODENAME
        sharedInfoMap["INCREMENTAL"] = Build.VERSION.INCREMENTAL
        // BASE_OS and SECURITY_PATCH exist only from API 23, so older devices get no such entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sharedInfoMap["BASE_OS"] = Build.VERSION.BASE_OS
            sharedInfoMap["security path"] = Build.VERSION.SECURITY_PATCH
        }
    }

    /**
     * Builds the table on each call and indexes it by level, returning null for any level outside
     * 17 to 29.
     */
    fun getDateApi(number: Int): String? {
        return mapOf<Int, String>(
            17 to "November 13, 2012",
            18 to "July 24, 2013",
            19 to "October 31, 2013",
            20 to "June 25, 2014",
            21 to "November 12, 2014",
            22 to "March 9, 2015",
            23 to "October 5, 2015",
            24 to "August 22, 2016",
            25 to "October 4, 2016",
            26 to "August 21, 2017",
            27 to "December 5, 2017",
            28 to "August 6, 2018",
            29 to "September 3, 2019"
        )[number]
    }

    companion object {
        /**
         * Lives in the companion, so entries outlive each ViewModel, and every construction
         * rewrites the build entries.
         */
        private val sharedInfoMap = mutableMapOf<String, String>()
    }
}
