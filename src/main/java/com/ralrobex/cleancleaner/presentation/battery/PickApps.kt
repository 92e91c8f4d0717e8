/*
 * Lets the user pick one of six apps for a shortcut slot. Each icon passes its own fixed code to
 * pickApp. pickApp writes the code into the slot chosen earlier through the "button" preference
 * and closes the activity, or shows a custom centered toast when the code already sits in slots 1
 * to 4.
 */
package com.ralrobex.cleancleaner.presentation.battery

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.utils.PreferencesProvider

class PickApps : AppCompatActivity(R.layout.activity_pick_apps) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.addcontacts).setOnClickListener { pickApp("4", this) }
        findViewById<ImageView>(R.id.addplaystore).setOnClickListener { pickApp("1", this) }
        findViewById<ImageView>(R.id.addcalculator).setOnClickListener { pickApp("2", this) }
        findViewById<ImageView>(R.id.addclock).setOnClickListener { pickApp("3", this) }
        findViewById<ImageView>(R.id.addmap).setOnClickListener { pickApp("5", this) }
        findViewById<ImageView>(R.id.addcamera).setOnClickListener { pickApp("6", this) }
    }

    /**
     * Stores appCode in the slot named by the "button" preference, unless appCode already occupies
     * slot 1 to 4.
     */
    private fun pickApp(appCode: String, context: Context) {
        val editor = PreferencesProvider.getInstance()?.edit()
        // If getInstance returns null, every getString is null and all four comparisons pass.
        // Nothing is stored because editor is null, yet the activity still finishes.
        if (PreferencesProvider.getInstance()?.getString("button1", "") != appCode &&
            PreferencesProvider.getInstance()?.getString("button2", "") != appCode &&
            PreferencesProvider.getInstance()?.getString("button3", "") != appCode &&
            PreferencesProvider.getInstance()?.getString("button4", "") != appCode
        ) {
            // For example, with "button" set to "2", tapping the Play Store icon stores "1" under
            // "button2". With "button" unset, the key becomes "buttonx".
            editor?.putString("button" + PreferencesProvider.getInstance()?.getString("button", "x"), appCode)
            editor?.apply()
            finish()
        } else {
            val layout = layoutInflater.inflate(R.layout.my_toast, null)
            val text = layout.findViewById<TextView>(R.id.textView1)
            text.setText(R.string.this_app_is_already_added)
            val toast = Toast(context)
            // The toast is centered vertically and shifted 70 pixels down. The activity stays open
            // so another icon can be chosen.
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 70)
            toast.duration = Toast.LENGTH_LONG
            toast.setView(layout)
            toast.show()
        }
    }
}
