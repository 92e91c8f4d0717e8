package com.ralrobex.cleancleaner.ab

object ABTestConfig {
    /** Preference key of the stored A/B version (0..4). */
    const val SP_TAG = "AB_VERSION"
}
