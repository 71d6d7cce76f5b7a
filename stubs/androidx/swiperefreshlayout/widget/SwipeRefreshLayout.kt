// Stand-in for androidx.swiperefreshlayout's SwipeRefreshLayout: a layout holding one child. A
// downward drag of 64dp while the child is scrolled to its top sets refreshing and calls the
// listener. It draws no spinner.
package androidx.swiperefreshlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Only the two-argument constructor exists here; the library class also has one taking just a
 * Context.
 */
class SwipeRefreshLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun interface OnRefreshListener {
        fun onRefresh()
    }

    var isRefreshing = false
    private var listener: OnRefreshListener? = null
    private var downY = 0f
    private val pullDistance = 64 * resources.displayMetrics.density

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        this.listener = listener
    }

    override fun onInterceptTouchEvent(ev: MotionEvent) = pulled(ev)

    override fun onTouchEvent(ev: MotionEvent) = pulled(ev) || ev.actionMasked == MotionEvent.ACTION_DOWN

    private fun pulled(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downY = ev.y
        if (ev.actionMasked != MotionEvent.ACTION_MOVE || isRefreshing || ev.y - downY < pullDistance ||
            getChildAt(0).canScrollVertically(-1)) return false
        isRefreshing = true
        listener?.onRefresh()
        return true
    }
}
