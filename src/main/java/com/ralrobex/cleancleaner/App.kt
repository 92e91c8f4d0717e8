package com.ralrobex.cleancleaner

import androidx.multidex.MultiDexApplication

import com.amplitude.api.Amplitude
import com.ralrobex.cleancleaner.utils.sub.SubscriptionProvider
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App : MultiDexApplication() {

  companion object {

    /**
     * Reading instance before onCreate has run throws UninitializedPropertyAccessException.
     */
    private lateinit var sInstance: App

    val instance: App
      get() = sInstance
  }

  override fun onCreate() {
    super.onCreate()
    // Assigned before the initialisers below run, so instance already works for them.
    sInstance = this
    SubscriptionProvider.init(this)
    val config = YandexMetricaConfig.newConfigBuilder(getString(R.string.appmetrica_api_key)).build()
    YandexMetrica.activate(applicationContext, config)
    YandexMetrica.enableActivityAutoTracking(this)

    Amplitude.getInstance()
        .initialize(this, "YOUR_AMPLITUDE_API_KEY")
        .enableForegroundTracking(this)
  }
}
