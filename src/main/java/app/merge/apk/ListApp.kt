/*
 * Shows the device's launcher apps as a pickable list and returns the chosen package name to its
 * caller under "pkg". `onCreate` fills three parallel lists and hands them to `AppListAdapter`,
 * with labels as titles and package names as subtitles. A tap puts the package at that position
 * into the result and finishes. Packages already stored under "pkgLst" in the "apk_merger"
 * preferences are left out, so an app that was already picked is not offered again.
 */
package app.merge.apk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

class  ListApp : Activity() {

    /**
     * `labels`, `icons` and `packageNames` grow together in `loadInstalledApps`, so index i in
     * each refers to the same app.
     */
    private var labels = ArrayList<String>()
    private var icons = ArrayList<Drawable>()
    private var packageNames = ArrayList<String>()

    fun getPackageNames(): ArrayList<String> = packageNames

    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_app)
        listView = findViewById(R.id.listView)

        // Must run before the adapter is built, because the adapter shows these lists as they are
        // filled here.
        loadInstalledApps()

        listView.adapter = AppListAdapter(this@ListApp, labels, packageNames, icons)
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val resultIntent = Intent(this@ListApp, MainActivity::class.java)
                resultIntent.putExtra("pkg", getPackageNames()[position])
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        })
    }

    /**
     * Lists activities matching `ACTION_MAIN` with `CATEGORY_LAUNCHER`, so an unsaved app with two
     * launcher activities appears twice, once per activity.
     */
    private fun loadInstalledApps() {
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val installedApps = packageManager.queryIntentActivities(intent, 0)

        val sharedPref = getSharedPreferences("apk_merger", Context.MODE_PRIVATE)
        val savedPackages: MutableSet<String>? = sharedPref.getStringSet("pkgLst", null)
        var existApp = ArrayList<String>()
        if (savedPackages != null) {
            existApp = ArrayList(savedPackages)
        }

        for (app in installedApps) {
            val appPackage = app.activityInfo.applicationInfo.packageName
            // When a package is already saved, none of the three lists gains an entry, which keeps
            // their indices aligned.
            if (!existApp.contains(appPackage)) {
                packageNames.add(app.activityInfo.applicationInfo.packageName)
                val icon = baseContext.packageManager.getApplicationIcon(app.activityInfo.applicationInfo)
                icons.add(icon)
                val name = baseContext.packageManager.getApplicationLabel(app.activityInfo.applicationInfo).toString()
                labels.add(name)
            }
        }

    }
}
