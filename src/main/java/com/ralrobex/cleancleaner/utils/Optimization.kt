/*
 * Turns off power-using device features: Bluetooth, Wi-Fi up to API 28, and mobile data, and
 * halves screen brightness. Each method works on its own system service or setting and shares no
 * state with the others. Lint permission checks are suppressed, so whether a call succeeds depends
 * on the permissions the app holds at runtime.
 */
package com.ralrobex.cleancleaner.utils

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException

object Optimization {

    @SuppressLint("MissingPermission")
    fun disableBluetooth() {
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        // Devices without Bluetooth have no default adapter, and then nothing happens.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable()
        }
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun disableWifi(context: Context?) {
        if (context == null) return
        // Apps can no longer toggle Wi-Fi from API 29 on
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            val wifiManager: WifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.isWifiEnabled = false
        }
    }

    @SuppressLint("MissingPermission")
    fun setHalfScreenBrightness(context: Context?) {
        if (context == null) return
        // getInt without a default throws SettingNotFoundException if the brightness setting is
        // missing.
        var brightness: Int = Settings.System.getInt(
            context.applicationContext.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS
        )
        // Integer division rounds down, so 255 becomes 127 and 1 becomes 0.
        brightness /= 2
        // Manual mode is written first so automatic brightness does not replace the value written
        // next.
        Settings.System.putInt(
            context.applicationContext.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        )
        Settings.System.putInt(
            context.applicationContext.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS, brightness
        )
    }

    // Calls the hidden setMobileDataEnabled of the connectivity service through reflection
    @SuppressLint("MissingPermission")
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchFieldException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun disableMobileData(context: Context?) {
        if (context == null) return
        val dataManager: ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Looks up the runtime class of the manager and its private mService field, which holds
        // the underlying connectivity service object.
        val serviceField: Field =
            Class.forName(dataManager.javaClass.name).getDeclaredField("mService")
        serviceField.isAccessible = true
        val service = serviceField[dataManager]
        // The method is looked up on the service's own runtime class with a primitive boolean
        // parameter, and any failed lookup or call propagates as one of the declared exceptions.
        val serviceMethod =
            Class.forName(service.javaClass.name)
                .getDeclaredMethod("setMobileDataEnabled", java.lang.Boolean.TYPE)
        serviceMethod.isAccessible = true
        serviceMethod.invoke(service, false)
    }

    @Deprecated("hasn't implementation")
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private fun disableGPS() {
    }

}
