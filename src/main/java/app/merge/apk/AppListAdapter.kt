/*
 * Builds one list row per position from three parallel lists, filling the title text, the icon and
 * the subtitle text from the same index, so the three lists must keep the same length and order.
 */
package app.merge.apk

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

/**
 * The three lists are parallel: titles gives the title, subtitles the subtitle and iconList the
 * icon.
 */
class AppListAdapter(private val context: Activity, private val titles:ArrayList<String>, private val subtitles: ArrayList<String> ,private val iconList: ArrayList<Drawable>) :
    ArrayAdapter<String>(context, R.layout.item_list_view, titles) {

    @SuppressLint("ViewHolder", "SetTextI18n", "InflateParams")
    override fun getView(position: Int, view: View?, parent: ViewGroup) : View = with(context.layoutInflater.inflate(R.layout.item_list_view, null, true)) {
        this.findViewById<TextView>(R.id.tv_crypto_title).text = titles[position]
        this.findViewById<ImageView>(R.id.img_item).setImageDrawable(iconList[position])
        this.findViewById<TextView>(R.id.tv_crypto_ex).text = subtitles[position]
        this
    }
}
