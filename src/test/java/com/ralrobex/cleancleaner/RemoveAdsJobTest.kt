/*
 * Drives the remove-ads flow through real activities under Robolectric: the app is launched, the
 * premium screen is opened, and store results are fed straight into SubscriptionProvider's
 * purchase listener rather than through a billing flow. Each test checks PreferencesProvider's ad
 * flag along with whether the current activity finishes, so only one exact store answer may turn
 * ads off. The third test reaches the other premium layout through the device-info screen, with
 * its version and price set in preferences first.
 */
package com.ralrobex.cleancleaner

import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralrobex.cleancleaner.presentation.premium.NewPremiumFragment
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import com.ralrobex.cleancleaner.utils.sub.SubscriptionProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoveAdsJobTest {

  /**
   * Launches MainActivity and taps the ivPrem icon, then idles so the click's effects are in place
   * before the caller inspects the screen.
   */
  private fun removeAdsTab(): MainActivity {
    val main = AppRun.start() as MainActivity
    main.findViewById<View>(R.id.ivPrem)!!.performClick()
    AppRun.idle()
    return main
  }

  /** What the store would hand to SubscriptionProvider's listener after a billing flow. */
  private fun storeAnswers(product: String, state: Int, code: Int = BillingResponseCode.OK) {
    // Token and acknowledged are fixed, so only productId and purchaseState vary between calls;
    // the Purchase is built from this JSON with an empty signature.
    val json = """{"productId":"$product","purchaseState":$state,"purchaseToken":"t","acknowledged":true}"""
    SubscriptionProvider.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), mutableListOf(Purchase(json, "")))
    AppRun.idle()
  }

  @Test
  fun buyWithNoStoreLeavesAdsOn() {
    val main = removeAdsTab()
    assertTrue(main.supportFragmentManager.findFragmentById(R.id.flContainer) is NewPremiumFragment)
    assertEquals("Remove ads for 279 RUB a month", main.findViewById<TextView>(R.id.tvPrice)!!.text.toString())
    // With no store connected, paying must neither disable ads, start another activity nor finish
    // MainActivity.
    main.findViewById<View>(R.id.btnPay)!!.performClick()
    AppRun.idle()
    assertTrue(PreferencesProvider.isADEnabled)
    assertNull(shadowOf(AppRun.app).nextStartedActivity)
    assertFalse(main.isFinishing)
  }

  @Test
  fun onlyAPurchaseOfTheProductTurnsAdsOffAndRestartsMain() {
    val main = removeAdsTab()
    main.findViewById<View>(R.id.btnPay)!!.performClick()
    // Three answers that must not count, in turn: a failed response code, a non-final state and a
    // foreign product.
    storeAnswers(Config.SUB_ID, 0, BillingResponseCode.BILLING_UNAVAILABLE)
    storeAnswers(Config.SUB_ID, 4) // pending
    storeAnswers("other_product", 0)
    assertTrue(PreferencesProvider.isADEnabled)
    assertFalse(main.isFinishing)

    // Only an OK answer for Config.SUB_ID in state 0 disables ads and makes MainActivity finish
    // and relaunch.
    storeAnswers(Config.SUB_ID, 0)
    assertFalse(PreferencesProvider.isADEnabled)
    assertTrue(main.isFinishing)
    val again = AppRun.next() as MainActivity
    // The relaunched screen drops the nav_rem tab and hides both the premium icon and the banner.
    assertNull(again.findViewById<BottomNavigationView>(R.id.bnvMainScreen)!!.menu.findItem(R.id.nav_rem))
    assertEquals(View.GONE, again.findViewById<View>(R.id.ivPrem)!!.visibility)
    assertEquals(View.GONE, again.findViewById<View>(R.id.banner)!!.visibility)
  }

  @Test
  fun abPremiumScreenShowsStoredVersionAndFallsBackToStoredPrice() {
    // Version 2 is set before launch so that the premium screen reached via model and openPremium
    // uses the tvPriceC and btnBuyC layout.
    PreferencesProvider.setVer(2)
    PreferencesProvider.setPrice("99 RUB")
    AppRun.start().findViewById<View>(R.id.model)!!.performClick()
    AppRun.next()!!.findViewById<View>(R.id.openPremium)!!.performClick()
    val premium = AppRun.next()!!
    // The store could not answer, so the screen shows the stored price and keeps it stored.
    assertEquals("Remove ads for 99 RUB", premium.findViewById<TextView>(R.id.tvPriceC)!!.text.toString())
    assertEquals("99 RUB", PreferencesProvider.getPrice())
    // Buying on this screen without a store likewise leaves ads on and the screen open.
    premium.findViewById<View>(R.id.btnBuyC)!!.performClick()
    AppRun.idle()
    assertTrue(PreferencesProvider.isADEnabled)
    assertFalse(premium.isFinishing)
  }
}
