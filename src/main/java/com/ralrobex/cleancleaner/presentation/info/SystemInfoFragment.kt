/*
 * Shows the system information screen: a premium button, the Android release and its date, and a
 * list built from the InfoViewModel map. A back button finishes the host activity. onViewCreated
 * calls getSerial before building the adapter, so permitted Serial and IMEI entries are already in
 * the map when the adapter copies its entries.
 */
package com.ralrobex.cleancleaner.presentation.info

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrobex.cleancleaner.AnyFragmentActivity
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.presentation.premium.PremiumFragment
import com.ralrobex.cleancleaner.utils.PreferencesProvider

class SystemInfoFragment : Fragment(R.layout.fragment_system_info) {

    private lateinit var model: InfoViewModel

    companion object{
        fun newInstance(): SystemInfoFragment = SystemInfoFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val isAdEnabled = PreferencesProvider.isADEnabled
        // INVISIBLE hides the button when ads are off but keeps its space in the layout.
        requireView().findViewById<ImageView>(R.id.openPremium).visibility =
            if (isAdEnabled) View.VISIBLE else View.INVISIBLE

        requireView().findViewById<ImageView>(R.id.openPremium).setOnClickListener {
            val tag = javaClass.simpleName
            // The premium screen receives this fragment's class name as its tag.
            startActivity(AnyFragmentActivity.getIntent(context, PremiumFragment.newInstance(tag)))
        }
        // The model is scoped to this fragment, but its shared map still carries entries from
        // earlier instances.
        model = ViewModelProviders.of(this).get(InfoViewModel::class.java)
        model.getSerial(context)
        requireView().findViewById<TextView>(R.id.androidVersion).text =
            TextUtils.concat("Android " + Build.VERSION.RELEASE)
            // For levels outside the getDateApi table, string concatenation turns the null date
            // into the text "Released: null".
            requireView().findViewById<TextView>(R.id.releasseDate).text =
            "Released: " + model.getDateApi(Build.VERSION.SDK_INT)

        requireView().findViewById<RecyclerView>(R.id.infoRecycler).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.infoRecycler).adapter =
            InfoAdapter(model.systemInfoMap)

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            activity?.finish()
        }
    }
}
