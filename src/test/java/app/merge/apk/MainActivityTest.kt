/*
 * Robolectric tests that drive MainActivity through its views. Before each test, installApps
 * registers three launcher apps. start then seeds the saved package set before the activity is
 * built, and list idles the main looper so the rows exist before they are read. Expected order is
 * always read back from MainActivity.getPackages rather than taken from the order of the seeded
 * set. touch sends raw events through the list's full dispatch path, so drags and long presses go
 * through the same handlers as on a device.
 */
package app.merge.apk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Labels that installApps gives each fake app; tests map package names through this to the row
     * text they expect.
     */
    private val names = mapOf("com.a" to "Alpha", "com.b" to "Beta", "com.c" to "Gamma")
    /**
     * The activity saves to this preferences file under pkgLst, as the add and remove tests check.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apk_merger", Context.MODE_PRIVATE)

    @Before
    fun installApps() = names.forEach { (pkg, label) -> installApp(pkg, label) }

    /**
     * commit writes synchronously, so the set is stored before setup runs the activity through
     * create, start and resume.
     */
    private fun start(vararg saved: String): MainActivity {
        prefs.edit().putStringSet("pkgLst", saved.toSet()).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun list(activity: Activity): ListView {
        // Runs pending layout and posted work; until then the list may have no child views for
        // rowNames to read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(R.id.listView)
    }

    /**
     * Going through dispatchTouchEvent reaches a row's handle listener as well as the list's own
     * onTouchEvent.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun startShowsSavedAppsByNameUnderTheToolbar() {
        val activity = start("com.a", "com.b", "com.c")
        val rows = rowNames(list(activity))
        assertEquals(names.values.toSet(), rows.toSet())
        // The rows must follow exactly the order MainActivity keeps.
        assertEquals(MainActivity.getPackages(activity).map { names[it] }, rows)
        assertEquals("App Merge", activity.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun addPicksAnUnsavedAppAndSavesIt() {
        val activity = start("com.a")
        val fab = activity.findViewById<View>(R.id.fab)
        fab.performClick()
        // The button stays disabled until a result comes back, as the last assertion checks.
        assertFalse(fab.isEnabled)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, request.requestCode)
        // The picker is started with the intent MainActivity sent, as the system would start it.
        val picker = Robolectric.buildActivity(ListApp::class.java, request.intent).setup().get()
        val rows = list(picker)
        // The picker's rows show package names in tv_crypto_ex; com.a is already saved, so it must
        // not be offered.
        val packages = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tv_crypto_ex).text.toString() }
        assertFalse("com.a" in packages)
        val at = packages.indexOf("com.c")
        assertEquals("Gamma", rowNames(rows)[at])
        shadowOf(rows).performItemClick(at)
        assertTrue(picker.isFinishing)
        // The picker's result is handed back by hand, because the two activities here are built
        // separately.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The picked app is added after the ones already listed.
        assertEquals(listOf("Alpha", "Gamma"), rowNames(list(activity)))
        assertEquals(setOf("com.a", "com.c"), prefs.getStringSet("pkgLst", null))
        assertTrue(fab.isEnabled)
    }

    @Test
    fun cancelOrAnAppAlreadyListedAddsNothing() {
        val activity = start("com.a")
        val fab = activity.findViewById<View>(R.id.fab)
        fab.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // A cancel carries no data intent, and it must still re-enable the button.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(fab.isEnabled)
        fab.performClick()
        // The faked result names com.a, which is already listed, so only the toast follows.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("pkg", "com.a"))
        assertEquals(activity.getString(R.string.pkg_already_exist), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Alpha"), rowNames(list(activity)))
        assertTrue(fab.isEnabled)
    }

    @Test
    fun tapOpensTheAppOfTheRow() {
        val activity = start("com.a", "com.b")
        shadowOf(list(activity)).performItemClick(1)
        // The started launch intent targets the package shown in row 1.
        assertEquals(MainActivity.getPackages(activity)[1], shadowOf(activity).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun anUninstalledAppIsListedByPackageAndItsTapOpensNothing() {
        // com.gone is never installed, so the adapter has no label or icon for it.
        val activity = start("com.a", "com.gone")
        val rows = list(activity)
        val at = MainActivity.getPackages(activity).indexOf("com.gone")
        assertEquals("com.gone", rowNames(rows)[at])
        shadowOf(rows).performItemClick(at)
        // No activity is started for a package the PackageManager does not know.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun dragByTheHandleMovesARowTwoPlaces() {
        val activity = start("com.a", "com.b", "com.c")
        val before = MainActivity.getPackages(activity).toList()
        val rows = list(activity)
        val handle = rows.getChildAt(0).findViewById<View>(R.id.img_drag)
        // Row 0 starts at the top of the list, so the handle's offsets within its row are used as
        // list coordinates.
        val x = handle.left + handle.width / 2f
        touch(rows, MotionEvent.ACTION_DOWN, x, handle.top + handle.height / 2f)
        // One move onto row 2 makes CustomListView step 0 to 1 to 2, so two neighbour swaps are
        // reported.
        touch(rows, MotionEvent.ACTION_MOVE, x, rows.getChildAt(2).top + 10f)
        touch(rows, MotionEvent.ACTION_UP, x, rows.getChildAt(2).top + 10f)
        // The first row ends last, and the other two each move up one place.
        assertEquals(listOf(before[1], before[2], before[0]).map { names[it] }, rowNames(list(activity)))
        // A plain tap after the drag shows that normal click handling is back; row 0 now holds
        // before[1].
        touch(rows, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(rows, MotionEvent.ACTION_UP, 10f, 10f)
        // Lets the click that the ListView posts after the up actually run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(before[1], shadowOf(activity).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun longPressAndRemoveTakeTheRowAway() {
        val activity = start("com.a", "com.b", "com.c")
        val before = MainActivity.getPackages(activity).toList()
        // A plain press on row 1, held long enough for the list's long-press handling.
        val y = list(activity).getChildAt(1).top + 10f
        touch(list(activity), MotionEvent.ACTION_DOWN, 10f, y)
        // Idling twice the long-press timeout covers the tap delay plus the long-press delay that
        // ListView waits through.
        repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout().toLong())) }
        touch(list(activity), MotionEvent.ACTION_UP, 10f, y)
        // The row menu opens as a popup window, which Robolectric records as the latest popup.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        assertEquals("Remove", menu.adapter.getItem(0).toString())
        menu.performItemClick(null, 0, 0)
        assertEquals(listOf(before[0], before[2]).map { names[it] }, rowNames(list(activity)))
        // The removal is also saved, with the remaining two packages.
        assertEquals(setOf(before[0], before[2]), prefs.getStringSet("pkgLst", null))
    }
}
