/*
 * Shows the user's chosen packages in a reorderable list, keeps them in the "apk_merger"
 * preferences under "pkgLst", and launches an app when its row is tapped. The floating button
 * opens `ListApp` with request code 1, and `onActivityResult` adds the returned package, saves the
 * set, then rebuilds the adapter and move listener. A context menu on a row removes that package
 * and rebuilds the list the same way. `packages` is the one list shared by the adapter, the move
 * listeners and the click handler, reached through `getPackages`.
 */
package app.merge.apk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.RelativeLayout
import android.widget.Toast

class MainActivity : AppCompatActivity() {

    private lateinit var activity: Activity
    /**
     * Replaced with a new `AppAdapter` after every add or remove, and the list view is then
     * pointed at the new one.
     */
    private lateinit var adapter: AppAdapter
    /**
     * Order here is the display order; it is saved as a `HashSet`, so after a restart the order
     * follows the set's iteration, not the user's moves.
     */
    private var packages = ArrayList<String>()
    private lateinit var sharedPref: SharedPreferences

    companion object {
        /**
         * Returns the activity's own list, not a copy, so writes through it change `packages`
         * directly.
         */
        fun getPackages(activity: MainActivity): ArrayList<String> = activity.packages
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1 is the one the button handler in `onCreate` uses to start `ListApp`.
        if(requestCode == 1){
            if(resultCode == Activity.RESULT_OK){
                val pkg = data!!.getStringExtra("pkg")
                // A package already in the list is not added again, and the user gets a toast
                // instead.
                if(packages.contains(pkg)){
                    Toast.makeText(this@MainActivity, this@MainActivity.getText(R.string.pkg_already_exist), Toast.LENGTH_SHORT).show()
                }else{
                    packages.add(pkg)
                    // The whole list is written as a fresh set each time, replacing the previous
                    // saved value.
                    val set = HashSet<String>()
                    set.addAll(packages)
                    sharedPref.edit().putStringSet("pkgLst", set).apply()
                    adapter = AppAdapter(this, packages, object : AppAdapter.ItemUpdateListener {
                        override fun onItemUpdate(position: Int, view: RelativeLayout) {
                            findViewById<CustomListView>(R.id.listView).apply {
                                updateItem(position, view)
                            }
                        }
                    })
                    findViewById<CustomListView>(R.id.listView).apply {
                        adapter = this@MainActivity.adapter
                    }
                    findViewById<CustomListView>(R.id.listView).apply {
                        setListener(
                            object : CustomListView.OnItemMoveListener {
                                // Swaps the two entries in `packages`; for example, a move from 0
                                // to 2 in [a, b, c] gives [c, b, a].
                                override fun onItemMove(initialPosition: Int, finalPosition: Int) {
                                    val initialPackage = getPackages(this@MainActivity)[initialPosition]
                                    getPackages(this@MainActivity)[initialPosition] = getPackages(this@MainActivity)[finalPosition]
                                    getPackages(this@MainActivity)[finalPosition] = initialPackage
                                }
                            }
                        )
                    }

                }
            }
            // Re-enabled for any result on request 1, cancel included, since `onClick` disabled it
            // before starting `ListApp`.
            val fab: FloatingActionButton = findViewById(R.id.fab)
            fab.isEnabled = true
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // No item id is checked, so every item in this menu removes the row the menu was opened
        // on, given by `info.position`.
        val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
        packages.removeAt(info.position)

        val set = HashSet<String>()
        set.addAll(packages)
        sharedPref.edit().putStringSet("pkgLst", set).apply()

        adapter = AppAdapter(this, packages, object : AppAdapter.ItemUpdateListener {
            override fun onItemUpdate(position: Int, view: RelativeLayout) {
                findViewById<CustomListView>(R.id.listView).apply {
                    updateItem(position, view)
                }
            }
        })
        findViewById<CustomListView>(R.id.listView).apply {
            adapter = this@MainActivity.adapter
        }
        findViewById<CustomListView>(R.id.listView).apply {
            setListener(
                object : CustomListView.OnItemMoveListener {
                    override fun onItemMove(initialPosition: Int, finalPosition: Int) {
                        val initialPackage = getPackages(this@MainActivity)[initialPosition]
                        getPackages(this@MainActivity)[initialPosition] = getPackages(this@MainActivity)[finalPosition]
                        getPackages(this@MainActivity)[finalPosition] = initialPackage
                    }
                }
            )
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        activity = this

        sharedPref = getSharedPreferences("apk_merger", Context.MODE_PRIVATE)
        // Without a saved set, `packages` stays the empty list from its initializer.
        val savedPackages: MutableSet<String>? = sharedPref.getStringSet("pkgLst", null)
        if (savedPackages != null) {
            // `packages` is replaced before the adapter is made, so the adapter and listeners
            // below receive this loaded list.
            packages = ArrayList(savedPackages)
        }


        findViewById<FloatingActionButton>(R.id.fab).apply {
            setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    //isEnable false
                    val fab: FloatingActionButton = findViewById(R.id.fab)
                    // Stays disabled until `ListApp` returns, where `onActivityResult` turns it
                    // back on.
                    fab.isEnabled = false
                    val resultIntent = Intent(this@MainActivity, ListApp::class.java)
                    this@MainActivity.startActivityForResult(resultIntent, 1)
                }
            })
        }

        // The update listener passes each row update on to `CustomListView.updateItem` with the
        // same position and view.
        adapter = AppAdapter(this, packages, object : AppAdapter.ItemUpdateListener {
            override fun onItemUpdate(position: Int, view: RelativeLayout) {
                findViewById<CustomListView>(R.id.listView).apply {
                    updateItem(position, view)
                }
            }
        })
        findViewById<CustomListView>(R.id.listView).apply {
            adapter = this@MainActivity.adapter
        }
        findViewById<CustomListView>(R.id.listView).apply {
            setListener(
                object : CustomListView.OnItemMoveListener {
                    override fun onItemMove(initialPosition: Int, finalPosition: Int) {
                        val initialPackage = getPackages(this@MainActivity)[initialPosition]
                        getPackages(this@MainActivity)[initialPosition] = getPackages(this@MainActivity)[finalPosition]
                        getPackages(this@MainActivity)[finalPosition] = initialPackage
                    }
                }
            )
        }

        findViewById<CustomListView>(R.id.listView).setOnItemClickListener(object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Toast.makeText(this@MainActivity, "Click detected", Toast.LENGTH_SHORT).show()
                // `getLaunchIntentForPackage` returns null for a package with no launch intent,
                // for example one no longer installed; the click then does nothing beyond the
                // toast.
                val launchIntent = packageManager.getLaunchIntentForPackage(getPackages(this@MainActivity)[position]) ?: return
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                startActivity(launchIntent)
            }
        })

        // A long press on a row then opens the menu built in `onCreateContextMenu`, and the choice
        // goes to `onContextItemSelected`.
        registerForContextMenu(findViewById<CustomListView>(R.id.listView))

    }

    override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, view, menuInfo)
        menuInflater.inflate(R.menu.item_listview_context, menu)

    }
}
