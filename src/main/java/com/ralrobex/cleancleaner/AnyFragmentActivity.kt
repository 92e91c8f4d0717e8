/*
 * Hosts one Fragment handed over by getIntent, can ignore the back button, and runs the document
 * tree permission flow for the file scanner. getIntent keeps the fragment in a companion field and
 * puts only the back flag in the extras; onCreate shows that fragment once and clears the field. A
 * true value from FileScannerViewModel's send-on-result LiveData opens the system folder picker,
 * and onActivityResult stores the chosen tree URI and reports the outcome through
 * FileUtil.stoppedModel().
 */
package com.ralrobex.cleancleaner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.ralrobex.cleancleaner.ads.AdWorker
import com.ralrobex.cleancleaner.presentation.filescanner.FileConstants
import com.ralrobex.cleancleaner.presentation.filescanner.FileScannerViewModel
import com.ralrobex.cleancleaner.presentation.filescanner.FileUtil
import com.ralrobex.cleancleaner.presentation.filescanner.util.Status
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class AnyFragmentActivity : AppCompatActivity(R.layout.activity_any_fragment) {

  /**
   * When true, onBackPressed ignores the back button entirely; it is read from the intent extras
   * in onCreate and defaults to false when they are missing.
   */
  private var isBlockedOnBackPressed = false
  private lateinit var model:FileScannerViewModel
  companion object {

    /**
     * The Fragment is not put into the Intent; it waits here until the next onCreate, so only the
     * fragment from the latest getIntent call is shown.
     */
    private var fragment: Fragment? = null

    fun getIntent(
      context: Context?,
      fragment: Fragment,
      isBlockedOnBackPressed: Boolean = false
    ): Intent? {
      return if (context == null) {
        null
      } else {
        val bundle = Bundle()

        bundle.putBoolean(ARG_BACK_PRESSED, isBlockedOnBackPressed)
        this.fragment = fragment

        val intent = Intent(context, AnyFragmentActivity::class.java)
        intent.putExtras(bundle)

        return intent
      }
    }

    private const val ARG_BACK_PRESSED = "ARG_BACK_PRESSED"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (PreferencesProvider.isADEnabled && AdWorker.isAdInit()) {
      findViewById<View>(R.id.banner).visibility = View.VISIBLE
      val adView = findViewById<View>(R.id.banner).findViewById<AdView>(com.superclean.cleancleaner.R.id.adView)
      adView.loadAd(AdRequest.Builder().build())
    }

    val bundle = intent.extras
    isBlockedOnBackPressed = bundle?.getBoolean(ARG_BACK_PRESSED) ?: false
    model=ViewModelProviders.of(this).get(FileScannerViewModel::class.java)
    // LiveData hands its latest value to a new observer, so resetting it to false after launching
    // the picker keeps a recreated activity from opening the picker again.
    model.getSendOnResult().observe(this, Observer<Boolean>{
      if(it){
        Log.d("kkk", "model.getSendOnResult().observe(")
       val intent=Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        startActivityForResult(intent, FileConstants.URI_REQUEST)
        model.getSendOnResult().value=false
      }
    })
    fragment?.let {
      supportFragmentManager
        .beginTransaction()
        .replace(R.id.container, it)
        .commitAllowingStateLoss()
      // Cleared after use, so a recreated activity relies on the FragmentManager's restored state
      // instead of replacing the container again.
      fragment = null
    }
  }

  /**
   * Adds on top of the current content and records the transaction in the back stack under the
   * fragment's simple class name, so back removes it again; commitAllowingStateLoss lets this run
   * after state is saved.
   */
  fun addFragment(fragment: Fragment) {
    supportFragmentManager
        .beginTransaction()
        .add(R.id.container, fragment).also {
          it.addToBackStack(fragment.javaClass.simpleName)
        }
        .commitAllowingStateLoss()
  }

  override fun onBackPressed() {
    if (!isBlockedOnBackPressed) {
      super.onBackPressed()
    }
  }

  override fun onStop() {
    super.onStop()
    AdWorker.isNeedShowInter = true
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)
    Log.d("kkk","result code = "+requestCode)
    // URI_REQUEST is the request code used when the document tree picker is started above.
    if (requestCode==FileConstants.URI_REQUEST) {
      // A result other than OK, such as a cancelled picker, reports STOP_DELETE; an OK result that
      // carries no URI changes nothing.
      when (resultCode) {
        Activity.RESULT_OK -> {
          Log.d("kkk", "code OK")
          val uri= data?.data

          Log.d("kkk","c")

          if (uri != null) {
            PreferencesProvider.uri=uri.toString()
            Log.d("kkk","uri - "+uri)
            FileUtil.stoppedModel().setStatus(Status.PERMISSION_GRANTED)
            // Taking persistable read and write permission keeps access to the tree, whose string
            // is stored above, after the app restarts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              this.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
              )
            }
          }

        }
        else -> FileUtil.stoppedModel().setStatus(Status.STOP_DELETE)
      }
    }
  }
}
