/*
 * Each call inflates a fresh item_app row, looks up the package at that position through the
 * PackageManager and fills in the title and icon. It then passes the finished row to the
 * ItemUpdateListener, which can wire more behaviour onto it.
 */
package app.merge.apk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * Shows the very packages list that MainActivity holds: row i is packages[i], with the app's icon
 * and name from the PackageManager, or its package name once it is uninstalled. Each bound row is
 * handed to the listener.
 */
class AppAdapter(private val context: Activity, private val packages: ArrayList<String>, private val listener: ItemUpdateListener) :
    ArrayAdapter<String>(context, R.layout.item_app, packages) {

    /**
     * Gets every row after its text and icon are set, so it can attach handlers that depend on the
     * row's position.
     */
    interface ItemUpdateListener {
        fun onItemUpdate(position: Int, view: RelativeLayout)
    }

    /**
     * The recycled view argument is ignored and a new row is inflated every time, so the listener
     * must wire each row again on every bind.
     */
    @SuppressLint("ViewHolder", "InflateParams")
    override fun getView(position: Int, view: View?, parent: ViewGroup) : View = with(context.layoutInflater.inflate(R.layout.item_app, null, true) as RelativeLayout) {
        // An app uninstalled since it was saved keeps its row, shown by package name.
        val info = try { context.packageManager.getApplicationInfo(packages[position], 0) } catch (e: PackageManager.NameNotFoundException) { null }
        this.findViewById<TextView>(R.id.tv_crypto_title).text = if (info == null) packages[position] else context.packageManager.getApplicationLabel(info)
        this.findViewById<ImageView>(R.id.img_item).setImageDrawable(if (info == null) context.packageManager.defaultActivityIcon else context.packageManager.getApplicationIcon(info))
        // Called last, so the listener sees a fully filled row and may change it, for example its
        // alpha, before it is returned.
        listener.onItemUpdate(position, this)
        this
    }
}
