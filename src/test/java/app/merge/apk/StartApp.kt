/*
 * Shared test helpers plus a runner. installApp registers a package, its label and a launcher
 * activity in Robolectric's shadow PackageManager, so MainActivity can find labels, icons and
 * launch intents for it. rowNames reads the title of each attached row. StartApp seeds three apps,
 * then resolves and starts the app's own launcher activity the way a home screen would, and prints
 * the toolbar title and the rows.
 */
package app.merge.apk

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.support.v7.widget.Toolbar
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Installs a launcher app named [label] on the Robolectric device, as an Android device has it. */
fun installApp(pkg: String, label: String) {
    // The shadow allows packages to be added, which the real PackageManager API does not.
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        // getApplicationLabel returns nonLocalizedLabel, so the rows show this label.
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    // This activity exists only as a record in the shadow PackageManager; no such class is needed.
    val component = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(component)
    // A MAIN and LAUNCHER filter lets a launch intent be resolved for the package, as the tap
    // tests need.
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** The names that the rows of [list] show, top to bottom. */
fun rowNames(list: ListView): List<String> =
    (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_crypto_title).text.toString() }

/**
 * The start. Robolectric stands in for the Android device: this installs three launcher apps, keeps
 * them in the app's saved list as if they had been added before, starts the launcher activity that
 * the manifest names and prints what its screen shows. Run by name only: `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        installApp("org.example.notes", "Notes")
        installApp("org.example.camera", "Camera")
        installApp("org.example.maps", "Maps")
        context.getSharedPreferences("apk_merger", Context.MODE_PRIVATE).edit()
            .putStringSet("pkgLst", setOf("org.example.notes", "org.example.camera", "org.example.maps")).commit()

        // Starts whichever activity the manifest marks as launcher; the non-null assertion fails
        // if there is none.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(main, launch).setup().get()
        // Lets the list lay out its rows before they are read.
        shadowOf(activity.mainLooper).idle()
        // The title is printed in brackets, with each row name indented beneath it.
        println("[" + activity.findViewById<Toolbar>(R.id.toolbar).title + "]")
        rowNames(activity.findViewById(R.id.listView)).forEach { println("  $it") }
    }
}
