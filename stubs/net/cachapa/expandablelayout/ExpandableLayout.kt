/*
 * Stand-in for net.cachapa:expandablelayout (not served here): a layout that shows its content unfolded, or
 * folds it away to no height, at once or animated.
 */
package net.cachapa.expandablelayout

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.roundToInt

class ExpandableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /** Where the layout is going: true from the moment expand() is called. */
    var isExpanded = false
        private set

    /** 0 folded away, 1 fully shown. */
    private var fraction = 0f
    private var animator: ValueAnimator? = null

    init {
        visibility = GONE
    }

    fun expand(animate: Boolean) = setExpanded(true, animate)

    fun collapse(animate: Boolean) = setExpanded(false, animate)

    fun setExpanded(expand: Boolean, animate: Boolean) {
        isExpanded = expand
        animator?.cancel()
        val target = if (expand) 1f else 0f
        if (!animate) {
            setFraction(target)
            return
        }
        animator = ValueAnimator.ofFloat(fraction, target).apply {
            duration = 300
            addUpdateListener { setFraction(it.animatedValue as Float) }
            start()
        }
    }

    private fun setFraction(value: Float) {
        fraction = value
        visibility = if (value == 0f) GONE else VISIBLE
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, (measuredHeight * fraction).roundToInt())
    }
}
