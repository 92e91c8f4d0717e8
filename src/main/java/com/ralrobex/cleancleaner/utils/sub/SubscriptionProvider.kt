package com.ralrobex.cleancleaner.utils.sub

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.ralrobex.cleancleaner.Config
import com.ralrobex.cleancleaner.utils.PreferencesProvider

/**
 * The Play Store subscription. Only a purchased Config.SUB_ID reaches InAppCallback.trialSucces;
 * a store that can't answer changes nothing.
 */
object SubscriptionProvider : PurchasesUpdatedListener {

    private lateinit var client: BillingClient
    private var callback: InAppCallback? = null

    fun init(context: Context) {
        client = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {}
            override fun onBillingServiceDisconnected() {}
        })
    }

    /** Stores and posts the price of [sku], or posts "" when the store can't answer. */
    fun startGettingPrice(sku: String) {
        querySku(sku) {
            if (it != null) PreferencesProvider.setPrice(it.price)
            PriceLiveData.priceLD.postValue(it?.price ?: "")
        }
    }

    fun startChoiseSub(activity: Activity, sku: String, callback: InAppCallback) {
        this.callback = callback
        querySku(sku) {
            if (it != null) client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(it).build())
        }
    }

    /** Gives the details of subscription [sku], or null when the store can't answer. */
    private fun querySku(sku: String, onResult: (SkuDetails?) -> Unit) {
        if (!client.isReady) return onResult(null)
        val params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(listOf(sku)).build()
        client.querySkuDetailsAsync(params) { result, list ->
            onResult(if (result.responseCode == BillingClient.BillingResponseCode.OK) list?.firstOrNull() else null)
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        purchases?.filter { Config.SUB_ID in it.skus && it.purchaseState == Purchase.PurchaseState.PURCHASED }?.forEach {
            if (!it.isAcknowledged) {
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) {}
            }
            callback?.trialSucces()
        }
    }
}
