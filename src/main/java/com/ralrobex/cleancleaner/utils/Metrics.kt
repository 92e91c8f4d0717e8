/*
 * Converts density-independent pixels to whole pixels, and formats numbers as prices in a currency
 * chosen from the default locale's language.
 */
@file:JvmName("Metrics")

package com.ralrobex.cleancleaner.utils

import android.content.Context
import android.util.TypedValue
import android.view.View
import java.text.DecimalFormat
import java.util.Currency
import java.util.Locale

/**
 * applyDimension scales by screen density and toInt truncates, so 3dp at density 1.5 gives 4.5 and
 * returns 4.
 */
fun dp(context: Context, dp: Float): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        context.resources.displayMetrics
    ).toInt()
}

fun View.dp2px(dp: Float): Int {
    return dp(context, dp)
}
fun Context.dp2px(value: Float): Int {
    return dp(this, value)
}

/**
 * Reads the currency once, at first use, so later locale changes do not reach this formatter.
 */
val currencyFormatter = DecimalFormat().apply { currency = com.ralrobex.cleancleaner.utils.currency }

/**
 * Computed again on every read, so it follows the current default locale.
 */
val currency: Currency get() {
    val locale = Locale.getDefault()
    return if (locale.language == "ru")
        Currency.getInstance("RUB")
    else
        Currency.getInstance("USD")
}

fun Number.getAsCurrency(): String {
    // The symbol follows the number with no space between them.
    return "$this${currency.symbol}"
}
