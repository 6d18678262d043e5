/*
 * A ListView where a drag starts when a row's handle gets a touch down and ends on up or cancel,
 * with the state held in dragPosition. The owner calls updateItem for every bound row, which arms
 * the handle and dims the row being dragged. The handle's touch listener only records the
 * position. The same down then reaches this list's onTouchEvent, which sees the drag and takes
 * over all later events. A move reports one single-step swap to OnItemMoveListener per place
 * crossed and then redraws every row.
 */
package app.merge.apk

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.RelativeLayout

/**
 * A list whose rows are dragged up and down by their handle. Each step into a neighbour's place is
 * reported to the listener, which reorders the adapter's data; the list only shows it again.
 */
class CustomListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    interface OnItemMoveListener {
        fun onItemMove(initialPosition: Int, finalPosition: Int)
    }

    private var listener: OnItemMoveListener? = null
    /**
     * INVALID_POSITION means no drag; otherwise this is the adapter position the dragged item
     * occupies now, kept in step with each reported move.
     */
    private var dragPosition = INVALID_POSITION

    fun setListener(listener: OnItemMoveListener) {
        this.listener = listener
    }

    /** Wires the drag handle of the row bound at [position], and dims the row being dragged. */
    @SuppressLint("ClickableViewAccessibility")
    fun updateItem(position: Int, view: RelativeLayout) {
        // Returning false lets the down carry on to the list, whose onTouchEvent then finds
        // dragPosition already set.
        view.findViewById<View>(R.id.img_drag).setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) dragPosition = position
            false
        }
        // invalidateViews rebinds every row, so this line moves the dimming along with
        // dragPosition.
        view.alpha = if (position == dragPosition) 0.5f else 1f
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no drag in progress, normal scrolling, clicks and long presses apply.
        if (dragPosition == INVALID_POSITION) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> invalidateViews()
            MotionEvent.ACTION_MOVE -> {
                val target = pointToPosition(event.x.toInt(), event.y.toInt())
                if (target != INVALID_POSITION && target != dragPosition) {
                    // For example, dragPosition 0 and target 2 report onItemMove(0, 1) and then
                    // onItemMove(1, 2), leaving dragPosition at 2, so the listener only ever swaps
                    // neighbours.
                    while (dragPosition != target) {
                        val next = if (target > dragPosition) dragPosition + 1 else dragPosition - 1
                        listener?.onItemMove(dragPosition, next)
                        dragPosition = next
                    }
                    invalidateViews()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragPosition = INVALID_POSITION
                invalidateViews()
            }
        }
        // Every event is consumed during a drag, so the ListView never sees the gesture as a
        // scroll or a click.
        return true
    }
}
