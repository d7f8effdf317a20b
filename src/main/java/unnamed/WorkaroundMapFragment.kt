/*
 * Wraps the map's view in a FrameLayout that sees press and move events before the map handles
 * them. It passes each such event to a listener set by the host screen.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.maps.SupportMapFragment

/**
 * A map fragment that reports touches, so that a scrolling screen around it can let the map pan.
 */
class WorkaroundMapFragment : SupportMapFragment() {

    /**
     * Null until setListener runs, and until then touches reach the map unreported.
     */
    private var listener: OnTouchListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = super.onCreateView(inflater, container, savedInstanceState)
        val frame = object : FrameLayout(requireContext()) {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                when (event.action) {
                    // Only down and move are reported. Up and cancel pass through without a call,
                    // so the host gets no end-of-touch signal.
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> listener?.onTouch()
                }
                // The event is always dispatched onward, so reporting a touch never takes the
                // gesture away from the map.
                return super.dispatchTouchEvent(event)
            }
        }
        frame.addView(layout)
        return frame
    }

    fun setListener(listener: OnTouchListener) {
        this.listener = listener
    }

    interface OnTouchListener {
        fun onTouch()
    }
}
