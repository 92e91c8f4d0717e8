/*
 * Runs a full-screen launcher page that shows the battery level with a matching remaining-time
 * text, a row of fixed shortcuts (dialer, browser, settings, messages) and four configurable
 * slots. Each slot's chosen app is an index string kept in PreferencesProvider under "button1" to
 * "button4". The same index picks the slot's icon in getIdImgRes and the action in pickApps. A
 * battery broadcast receiver registered in onCreate updates the text until onDestroy unregisters
 * it. Contact picking and the camera permission come back through onActivityResult and
 * onRequestPermissionsResult.
 */
package com.ralrobex.cleancleaner.presentation.battery

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.provider.AlarmClock
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity

import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.utils.PreferencesProvider

import java.util.Locale

class SaveLauncherActivity : AppCompatActivity() {

    /**
     * Listens for sticky battery broadcasts and rewrites both text views on every change, so it
     * needs the layout set before registration.
     */
    private val batteryReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Defaults to 0 when the extra is missing, which lands in the lowest band below.
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            val batteryremaining = findViewById<TextView>(R.id.batteryremaning)
            batteryremaining.text = getString(R.string.battery_remaining) + " " + level + "%"

            val timeremaining = findViewById<TextView>(R.id.timeremaning)
            // Maps the percentage to one of ten string resources by band; for example level 30
            // falls in 26..35 and selects hhhhh_remaining.
            timeremaining.setText(when (level) {
                in 0..5 ->
                    R.string.h_remaining
                in 6..10 ->
                    R.string.hh_remaining
                in 11..15 ->
                    R.string.hhh_remaining
                in 16..25 ->
                    R.string.hhhh_remaining
                in 26..35 ->
                    R.string.hhhhh_remaining
                in 36..50 ->
                    R.string.hhhhhh_remaining
                in 51..65 ->
                    R.string.hhhhhhh_remaining
                in 66..75 ->
                    R.string.hhhhhhhh_remaining
                in 76..85 ->
                    R.string.hhhhhhhhh_remaining
                in 86..100 ->
                    R.string.hhhhhhhhhh_remaining
                else ->
                    0
            })
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Picks the TextClock layout on API 17 and above; both layouts must contain every view id
        // looked up below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setContentView(R.layout.activity_save_launcher_textclock)
        } else {
            setContentView(R.layout.activity_save_launcher)
        }

        // Icons are set before listeners are attached so the slots show their stored choice on
        // first draw.
        changepic()

        // Registering for ACTION_BATTERY_CHANGED delivers the current sticky value at once, so the
        // texts fill immediately.
        registerReceiver(
            this.batteryReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )

        // Toggles the "disable" label on each tap, with the parity of check deciding the
        // direction.
        findViewById<ImageView>(R.id.dots).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Even counts show the label and arm it to close this screen; odd counts hide it.
                // For example, taps with check at 0, 1 and 2 show, hide, then show.
                if (check % 2 == 0) {
                    findViewById<TextView>(R.id.disable).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.disable).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            finish()
                        }
                    })
                    check++
                } else {
                    findViewById<TextView>(R.id.disable).visibility = View.INVISIBLE
                    check++
                }
            }
        })

        // The four configurable slots pass their slot number, not an app index, to pickApps.
        findViewById<ImageView>(R.id.alaram).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pickApps(v.context, "1")
            }
        })

        findViewById<ImageView>(R.id.calculator).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pickApps(v.context, "2")
            }
        })

        findViewById<ImageView>(R.id.playstore).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pickApps(v.context, "3")
            }
        })
        findViewById<ImageView>(R.id.contacts).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pickApps(v.context, "4")
            }
        })

        // ACTION_DIAL only opens the dialer and places no call, so no phone permission is needed.
        findViewById<ImageView>(R.id.phone).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                val i = Intent(Intent.ACTION_DIAL)
                startActivity(i)
            }
        })

        findViewById<ImageView>(R.id.internet).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {

                // Chrome is tried first through setPackage so the page opens there when it is
                // installed.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setPackage("com.android.chrome")
                try {
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    try {
                        // Clearing the package lets any browser that handles the URL take it as a
                        // fallback.
                        intent.setPackage(null)
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }

                }
            }
        })

        findViewById<ImageView>(R.id.settings).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // Request code 0 is ignored by onActivityResult, so nothing runs when settings
                // returns.
                startActivityForResult(
                    Intent(Settings.ACTION_SETTINGS),
                    0
                )
            }
        })

        // Uses the SMS directory MIME type to reach a messaging app; a missing handler is only
        // logged.
        findViewById<ImageView>(R.id.messages).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    val i = Intent(Intent.ACTION_MAIN)
                    i.addCategory(Intent.CATEGORY_DEFAULT)
                    i.type = "vnd.android-dir/mms-sms"
                    startActivity(i)
                } catch (ex: ActivityNotFoundException) {
                    ex.printStackTrace()
                }

            }
        })


    }

    /**
     * Routes a slot tap to the app stored for that slot, or to the PickApps chooser when the slot
     * is still "0".
     */
    private fun pickApps(context: Context?, buttonCode: String) {

        if (context == null) {
            return
        }
        Log.d("kkk", "button" + buttonCode)
        // Records which slot was tapped under the shared key "button" before any launch, including
        // that of PickApps.
        PreferencesProvider.getInstance()?.edit()?.putString("button", buttonCode)?.apply()


        // The stored value is an app index, not a slot number: slot "2" holding "5" opens map().
        val appName= PreferencesProvider.getInstance()?.getString("button" + buttonCode, "0")

        // A null value from a missing provider or an unknown index falls into else and does
        // nothing.
        when (appName) {
            "0" -> startActivity(Intent(context, PickApps::class.java))
            "1" -> playstore()
            "2" -> calculator()
            "3" -> alarm()
            "4" -> contacts()
            "5" -> map()
            "6" -> camera()

            else -> {

            }
        }
    }


    /**
     * Tap counter read only by the dots listener; its parity drives the label visibility.
     */
    var check = 0

    /**
     * Handles only request code 1, which contacts() uses.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val uri = data?.data

            val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            // Reads the first row of the picked phone entry for its number and display name.
            val cursor = contentResolver.query(uri!!, projection, null, null, null) !!
            cursor.moveToFirst()

            val number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
            val name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
            cursor.close()

            Log.d(ContentValues.TAG, "ZZZ number : $number , name : $name")
            // Prefills the dialer with the picked number through a tel: URI.
            val ci = Intent(Intent.ACTION_DIAL)
            ci.data = Uri.parse("tel:$number")

            startActivity(ci)
        }
    }

    fun check() {
    }

    /**
     * Tries the market: scheme first and falls back to the Play Store web page when no app handles
     * it.
     */
    fun playstore() {
        try {


            val marketIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://")
            )
            startActivity(marketIntent)
        } catch (e: ActivityNotFoundException) {
            val playStoreIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/")
            )
            startActivity(playStoreIntent)


        }
    }

    /**
     * Opens a phone-number picker whose result returns to onActivityResult with request code 1.
     */
    fun contacts() {
        try {
            val contacts = Uri.parse("content://contacts")
            val intent = Intent(Intent.ACTION_PICK, contacts)
            intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            startActivityForResult(intent, 1)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun calculator() {
        var intent: Intent? = null
        // Scans every installed package and keeps the launch intent of the last one whose name
        // contains "calculator".
        for (packageInfo in packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (packageInfo.packageName.toLowerCase().contains("calculator")) {
                Log.d("kkk", packageInfo.packageName + " & " + packageInfo.className)
                intent =
                    packageManager.getLaunchIntentForPackage(packageInfo.packageName)
            }
        }
        // If no package matched, intent stays null and the start throws, which moves control to
        // the category-based fallback below.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // Asks the system for any app in the calculator category; a failure here is silently
            // dropped.
            intent = Intent()
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_APP_CALCULATOR)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }

        }

    }

    fun alarm() {
        var i: Intent?
        try {
            // On API 19 and above the alarm list is shown; older versions open the set-alarm
            // screen instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                i = Intent(AlarmClock.ACTION_SHOW_ALARMS)
            } else {
                i = Intent(AlarmClock.ACTION_SET_ALARM)
            }
            startActivity(i)
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
        }

    }

    fun map() {
            val latitude = 12f
            val longitude = 2f
            // Locale.ENGLISH forces a dot decimal separator, so %f gives "12.000000,2.000000" in
            // every locale.
            val strUri = String.format(
                Locale.ENGLISH,
                "http://maps.google.com/maps?&daddr=%f,%f (%s)",
                latitude,
                longitude,
                ""
            )
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(strUri))
            // Targets the Maps activity directly first; on failure the same URI is resent without
            // a target.
            intent.setClassName(
                "com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity"
            )
            try {
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                // Any app that handles the URI may take it; with none, a toast asks for a maps
                // app.
                try {
                    val unrestrictedIntent = Intent(Intent.ACTION_VIEW, Uri.parse(strUri))
                    startActivity(unrestrictedIntent)
                } catch (innerEx: ActivityNotFoundException) {
                    Toast.makeText(this, "Please install a maps application", Toast.LENGTH_LONG).show()
                }

            }


        }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {

    }
    /**
     * On API 23 and above the camera permission is requested first, and the capture resumes in
     * onRequestPermissionsResult.
     */
    fun camera() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.CAMERA
                        ), 1
                    )
                } else {
                    startActivityForResult(
                        Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                        0
                    )
                }
            } else {
                startActivityForResult(
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                    0
                )
            }
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
        }


    }


    /**
     * Refreshes the four slot icons from their stored indexes in slot order.
     */
    fun changepic() {
        findViewById<ImageView>(R.id.alaram).setImageResource(getIdImgRes("button1"))
        findViewById<ImageView>(R.id.calculator).setImageResource(getIdImgRes("button2"))
        findViewById<ImageView>(R.id.playstore).setImageResource(getIdImgRes("button3"))
        findViewById<ImageView>(R.id.contacts).setImageResource(getIdImgRes("button4"))
    }

    /**
     * Must use the same index table as pickApps so the icon always matches the action.
     */
    @DrawableRes
    private fun getIdImgRes(button: String): Int {

        val appName= PreferencesProvider.getInstance()?.getString(button, "0")
        return when (appName) {
            "0" -> R.drawable.add
            "1" -> R.drawable.gp
            "2" -> R.drawable.calc
            "3" -> R.drawable.clock
            "4" -> R.drawable.contacts
            "5" -> R.drawable.map
            "6" -> R.drawable.camera

            else -> {
                // Any stored value outside "0" to "6", including null, ends here.
                throw IllegalArgumentException()
            }
        }
    }

    /**
     * Reapplies the icons on every return to the screen so choices saved elsewhere show up.
     */
    override fun onResume() {
        super.onResume()
        changepic()
    }

    /**
     * Request code 1 here comes from camera(), separate from the contact result code used in
     * onActivityResult.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {


        when (requestCode) {
            1 -> {
                // An empty result array, as on a cancelled request, counts as denied and shows the
                // toast.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(
                        Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                        0
                    )

                } else {
                    Toast.makeText(this, "Allow Permission To Use Camera App.", Toast.LENGTH_SHORT).show()
                }
            }


        }
    }

    /**
     * Pairs with the registration in onCreate; the receiver is registered once per instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(batteryReceiver)
    }
}
