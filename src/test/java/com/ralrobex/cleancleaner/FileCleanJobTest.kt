/*
 * Robolectric tests for the file and image cleaners reached from the reminder's cleaning screen.
 * New FileScannerViewModel and ImgViewModel instances read the same LiveData, so reset detaches
 * observers left by earlier tests' screens and clears status and lists before each run. Scans,
 * sorting and deletion run on worker threads, so idleUntil polls a condition while advancing the
 * main looper. As the tests show, status reads 2 after a scan, 3 after deletion, 4 when a
 * removable folder needs tree access, 5 while resuming through a granted tree and 6 after the
 * picker is cancelled. Tree is a documents provider serving a picked tree from real files.
 */
package com.ralrobex.cleancleaner

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.ralrobex.cleancleaner.presentation.filescanner.BaseFileVH
import com.ralrobex.cleancleaner.presentation.filescanner.FileAdapter
import com.ralrobex.cleancleaner.presentation.filescanner.FileCleaningProgressFragment
import com.ralrobex.cleancleaner.presentation.filescanner.FileScannerViewModel
import com.ralrobex.cleancleaner.presentation.filescanner.MainCleaningFragment
import com.ralrobex.cleancleaner.presentation.filescanner.screenshot.ImgViewModel
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FileCleanJobTest {
  /**
   * A getter, so each use reads the external storage directory of the current test's environment.
   */
  private val storage get() = Environment.getExternalStorageDirectory()
  private lateinit var cleaning: View
  private lateinit var list: AnyFragmentActivity

  /** Screens of earlier tests stay resumed under Robolectric: drop their observers of the shared LiveData. */
  @Suppress("UNCHECKED_CAST")
  private fun LiveData<*>.release() = (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
    .get(this) as Iterable<Map.Entry<Observer<Any?>, *>>).map { it.key }.forEach { removeObserver(it) }

  @Before
  fun reset() {
    // Fresh model instances reach the shared streams; every one, down to progress and results, is
    // released.
    for (m in listOf(FileScannerViewModel(), ImgViewModel()))
      listOf(m.getStatus(), m.getFiles(), m.getSize(), m.getSortedType(), m.getProgress(), m.getClearedSpace(), m.getSendOnResult()).forEach { it.release() }
    // Status 0 and empty lists make the next scan's completion observable instead of a value left
    // by an earlier test.
    FileScannerViewModel().apply { setStatus(0); getFiles().value = listOf() }
    ImgViewModel().setFiles(listOf())
    shadowOf(AppRun.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
  }

  /**
   * Creates parent folders and writes size zero bytes, so only the file length matters to the
   * scanners.
   */
  private fun file(dir: File, path: String, size: Int) = File(dir, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

  /** Scans, sorts and deletions run on worker threads that post to the main looper. */
  private fun idleUntil(done: () -> Boolean) {
    // Up to 1000 rounds of a 10 ms sleep plus 50 ms of looper time, then the test fails.
    for (i in 1..1000) if (done()) return else { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    fail("timed out")
  }

  /** Starts the app from a reminder, taps [button] on the cleaning screen and waits for the scan. */
  private fun openList(button: Int) {
    // The day reminder extra puts the cleaning fragment in AnyFragmentActivity, with MainActivity
    // started next.
    val host = AppRun.start(AppRun.launcherIntent().putExtra(Config.OPEN_FROM_NOTIFY, Config.OPEN_FROM_NOTIFY_DAY)) as AnyFragmentActivity
    assertTrue(AppRun.next() is MainActivity)
    cleaning = (host.supportFragmentManager.findFragmentById(R.id.container) as MainCleaningFragment).requireView()
    cleaning.findViewById<View>(button)!!.performClick()
    list = AppRun.next() as AnyFragmentActivity
    // The list is ready once the shared status reaches 2.
    idleUntil { status() == 2 }
  }

  private fun view(id: Int): View = list.findViewById(id)!!
  private fun text(v: View, id: Int) = v.findViewById<TextView>(id)!!.text.toString()
  private fun rows() = (view(R.id.fileRecycler) as RecyclerView).let { r ->
    (0 until r.childCount).map { r.getChildViewHolder(r.getChildAt(it)) as BaseFileVH } }
  private fun names() = rows().map { it.file!!.name }
  private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
  private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
  private fun sort(id: Int) = (view(R.id.toolbarFileScanner) as Toolbar).menu.performIdentifierAction(id, 0)
  private fun box(row: Int) = rows()[row].itemView.findViewById<CheckBox>(R.id.checkBox)!!
  private fun ok() {
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    AppRun.idle()
  }
  private fun status() = FileScannerViewModel().getStatus().value

  @Test
  fun scanListsSelectsAndDeletesTheChosenFiles() {
    // Sizes straddle 1 MB: exact.bin at exactly 1 MB is left out, mid.bin one byte over is listed,
    // and the photo counts under images.
    val big = file(storage, "Download/big.bin", 3 shl 20)
    val mid = file(storage, "Download/mid.bin", (1 shl 20) + 1)
    file(storage, "Download/exact.bin", 1 shl 20)
    file(storage, "DCIM/photo.jpg", 2 shl 20)
    openList(R.id.openFileOptimization)
    // 3 MB plus just over 1 MB prints as 4.0 MB.
    assertEquals("4.0 MB", text(cleaning, R.id.fileSize))
    assertEquals("2.0 MB", text(cleaning, R.id.imgSize))
    idleUntil { names() == listOf("big.bin", "mid.bin") }

    // A long press shows the absolute path in a dialog; a plain tap opens the file through a
    // content URI.
    rows()[0].itemView.performLongClick()
    assertEquals(big.absolutePath, message())
    rows()[0].itemView.performClick()
    val viewer = shadowOf(AppRun.app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW to "content", viewer.action to viewer.data!!.scheme)

    // Clean stays unclickable until at least one box is checked.
    assertFalse(view(R.id.cleanFiles).isClickable)
    box(1).performClick()
    assertTrue(view(R.id.cleanFiles).isClickable)
    view(R.id.cleanFiles).performClick()
    // The confirmation counts the selected files before deletion is approved.
    assertEquals("Selected files: 1", message())
    ok()
    val progress = list.supportFragmentManager.findFragmentById(R.id.container) as FileCleaningProgressFragment
    // Status 3 ends the deletion; only the checked file is gone.
    idleUntil { status() == 3 }
    assertFalse(mid.exists())
    assertTrue(big.exists())
    val cleared = progress.requireView().findViewById<TextView>(R.id.clearedSize)!!
    assertEquals("Cleared 1.0 MB", cleared.text.toString())
    idleUntil { cleared.visibility == View.VISIBLE }
    // The found total drops to the 3.0 MB still on disk.
    assertEquals("Found 3.0 MB", text(list.window.decorView, R.id.fileSize))
    idleUntil { names() == listOf("big.bin") }
  }

  @Test
  fun imageThresholdSortingAndSelectAll() {
    // c.png at exactly 100 KB falls below the image limit, b.png one byte over is kept, and the
    // default order is largest first.
    file(storage, "DCIM/a.jpg", 300 shl 10)
    file(storage, "DCIM/b.png", (100 shl 10) + 1)
    file(storage, "DCIM/c.png", 100 shl 10)
    file(storage, "DCIM/d.jpg", 200 shl 10)
    openList(R.id.openImgOptimization)
    idleUntil { names() == listOf("a.jpg", "d.jpg", "b.png") }
    sort(R.id.sort_size_up)
    idleUntil { names() == listOf("b.png", "d.jpg", "a.jpg") }
    sort(R.id.sort_size_down)
    idleUntil { names().first() == "a.jpg" }

    val all = view(R.id.checkBoxAll) as CheckBox
    // Select-all checks every row; unchecking one row clears it and rechecking restores it.
    all.performClick()
    AppRun.idle()
    assertTrue((0..2).all { box(it).isChecked })
    assertTrue(view(R.id.cleanFiles).isClickable)
    box(0).performClick()
    assertFalse(all.isChecked)
    box(0).performClick()
    assertTrue(all.isChecked)
    all.performClick()
    // Unchecking all leaves nothing selected, so Clean is disabled again.
    assertFalse(view(R.id.cleanFiles).isClickable)
    // A listener set while the rows are shown reaches them.
    val taps = mutableListOf<String?>()
    ((view(R.id.fileRecycler) as RecyclerView).adapter as FileAdapter).clickListener = object : FileAdapter.ClickListener {
      override fun onClick(file: File?) { taps += file?.name }
      override fun onLongClick(view: View, file: File?) = false
    }
    // Looper time lets the new listener reach the bound rows before the tap.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    rows()[0].itemView.performClick()
    assertEquals(listOf("a.jpg"), taps)
  }

  @Test
  fun imageModelScanPublishesSmallestFirstAndItsThreadEnds() {
    val dir = File(storage, "Pictures")
    // Files of 1 to 5 KB written out of order.
    listOf(5, 1, 4, 2, 3).forEach { file(dir, "$it.jpg", it shl 10) }
    val images = ImgViewModel()
    // The scan runs on a thread named findFiles; the final wait checks that thread ends after
    // publishing.
    images.findFiles(dir.path)
    idleUntil { images.getStatus().value == 2 }
    assertEquals((1..5).map { "$it.jpg" }, images.getFiles().value!!.map { it.name })
    idleUntil { Thread.getAllStackTraces().keys.none { it.name == "findFiles" } }
  }

  /** The documents provider behind a picked tree; document ids are absolute paths. */
  class Tree : ContentProvider() {
    override fun onCreate() = true
    /**
     * A uri ending in "children" lists the directory's paths as child document ids; any other uri
     * yields one row with the file name.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
      File(DocumentsContract.getDocumentId(uri)).let { doc ->
        MatrixCursor(p).apply {
          if (uri.lastPathSegment == "children") doc.listFiles()!!.forEach { addRow(arrayOf(it.path)) }
          else addRow(arrayOf(doc.name))
        }
      }
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
      null.also { File(DocumentsContract.getDocumentId(extras!!.getParcelable<Uri>("uri")!!)).delete() }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
  }

  @Test
  fun removableFolderStopsForTreeAccessThenResumesThroughTheTree() {
    // Both files sit in a folder marked removable, so the cleaner stops for tree access instead of
    // deleting directly.
    val film = file(storage, "sdcard/Movies/film.bin", 2 shl 20)
    val photo = file(storage, "sdcard/Movies/photo.jpg", 200 shl 10)
    ShadowEnvironment.setExternalStorageRemovable(film.parentFile, true)
    // Registers Tree under the "test.tree" authority used by the tree uri below.
    Robolectric.setupContentProvider(Tree::class.java, "test.tree")
    openList(R.id.openFileOptimization)
    idleUntil { names() == listOf("film.bin") }
    view(R.id.checkBoxAll).performClick()
    view(R.id.cleanFiles).performClick()
    ok()
    // Status 4 pauses deletion, and the dialog names the blocked file.
    idleUntil { status() == 4 }
    assertTrue(message().contains(film.path))
    ok()
    val picker = shadowOf(AppRun.app).nextStartedActivity
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
    // Cancelling the picker sets status 6 and leaves the file in place.
    shadowOf(list).receiveResult(picker, Activity.RESULT_CANCELED, null)
    assertEquals(6, status())
    AppRun.idle()
    assertTrue(film.exists())

    cleaning.findViewById<View>(R.id.openImgOptimization)!!.performClick()
    list = AppRun.next() as AnyFragmentActivity
    idleUntil { names() == listOf("photo.jpg") }
    view(R.id.checkBoxAll).performClick()
    view(R.id.cleanFiles).performClick()
    ok()
    val images = ImgViewModel().getStatus()
    idleUntil { images.value == 4 }
    ok()
    // Root document id "/" lets absolute paths serve directly as document ids.
    val tree = DocumentsContract.buildTreeDocumentUri("test.tree", "/")
    shadowOf(list).receiveResult(shadowOf(AppRun.app).nextStartedActivity, Activity.RESULT_OK, Intent().setData(tree))
    // The granted tree uri is stored, status moves to 5, and deletion through Tree then ends at 3.
    assertEquals(tree.toString(), PreferencesProvider.uri)
    assertEquals(5, images.value)
    idleUntil { images.value == 3 }
    assertFalse(photo.exists())
  }
}
