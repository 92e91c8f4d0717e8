/*
 * Holds one app card: a ready-made size label and an optional icon.
 */
package com.ralrobex.cleancleaner.presentation.cooling

import android.graphics.drawable.Drawable

data class CleanApp(var size: String,
      var image: Drawable?)
