package com.ralrobex.cleancleaner

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as the host does (SplashAct from the launcher intent) and follows what it starts. */
object AppRun {
  val app: Application get() = RuntimeEnvironment.getApplication()

  fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

  /** Runs SplashAct from [intent] and returns the first activity it hands over to, resumed. */
  fun start(intent: Intent = launcherIntent()): Activity {
    Robolectric.buildActivity(SplashAct::class.java, intent).setup()
    return next()!!
  }

  /** Builds and resumes the next activity that the app asked to start, if any. */
  fun next(): Activity? {
    val intent = shadowOf(app).nextStartedActivity ?: return null
    val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** The texts of the shown TextViews (buttons included) under [view]. */
  fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }
}
