package com.ralrobex.cleancleaner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's launcher for README's start command (not a test): starts SplashAct from the launcher
 * intent, prints the texts of the screen it hands over to and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
  @Test
  fun run() {
    val screen = AppRun.start()
    val root = screen.window.decorView
    if (root.width == 0) {
      root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
      root.layout(0, 0, 320, 470)
    }
    println("Screen: " + screen.javaClass.simpleName)
    AppRun.texts(root).forEach { println("  $it") }
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Picture: target/start-screen.png")
  }
}
