package app.merge.apk

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * Shows the very packages list that MainActivity holds: row i is packages[i], with the app's icon
 * and name from the PackageManager. Each bound row is handed to the listener.
 */
class AppAdapter(private val context: Activity, private val packages: ArrayList<String>, private val listener: ItemUpdateListener) :
    ArrayAdapter<String>(context, R.layout.item_app, packages) {

    interface ItemUpdateListener {
        fun onItemUpdate(position: Int, view: RelativeLayout)
    }

    @SuppressLint("ViewHolder", "InflateParams")
    override fun getView(position: Int, view: View?, parent: ViewGroup) : View = with(context.layoutInflater.inflate(R.layout.item_app, null, true) as RelativeLayout) {
        val info = context.packageManager.getApplicationInfo(packages[position], 0)
        this.findViewById<TextView>(R.id.tv_crypto_title).text = context.packageManager.getApplicationLabel(info)
        this.findViewById<ImageView>(R.id.img_item).setImageDrawable(context.packageManager.getApplicationIcon(info))
        listener.onItemUpdate(position, this)
        this
    }
}
