package org.ixledor.ui

import android.animation.TimeAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathEffect
import android.view.View
import android.view.animation.PathInterpolator
import org.ixledor.R
import org.ixledor.core.LinkPolicy

/** Link line between two endpoint dots: a scrolling dashed line while linking, a draw-in
 *  when linked, and a travelling pulse while the link is flowing. Draws nothing while
 *  [state] is null; [card] selects the larger card variant. */
class LinkLine(ctx: Context, private val card: Boolean) : View(ctx) {
    companion object {
        private val travel = PathInterpolator(0.45f, 0.0f, 0.2f, 1.0f)
    }

    private val d = resources.displayMetrics.density
    private val r = d * (if (card) 4.5f else 3f)    // endpoint dot radius
    private val sw = d * (if (card) 2.5f else 2f)   // stroke width
    private val dash = d * 3f
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = sw; strokeCap = Paint.Cap.BUTT }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private var drawn = 1f          // 0..1 progress of the line being drawn in
    private var drawAnim: ValueAnimator? = null
    private var elapsed = 0L
    private val ticker = TimeAnimator().also {
        it.setTimeListener { _, total, _ -> elapsed = total; invalidate() }
    }

    /** The last-rendered link state, or null before the first render — read-only,
     *  owned internally (mutation only through [show]). */
    var state: LinkPolicy.Shown? = null
        private set
    /** Gates the travelling pulse. */
    var flowing = false
        set(v) { if (field != v) { field = v; updateMotion() } }
    private var visible = false

    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES }

    fun show(s: LinkPolicy.Shown, description: String) {
        contentDescription = description
        // The description is refreshed even when the state is unchanged; the early return keeps a
        // repeated state from restarting the draw-in.
        if (s == state) return
        state = s
        // Cancelling leaves drawn at its partial value, so both branches set drawn again.
        drawAnim?.cancel()
        // Only the card variant entering LINKED animates the draw-in, and only when system
        // animations are enabled.
        if (s == LinkPolicy.Shown.LINKED && card && motionOn()) {
            drawn = 0f
            drawAnim = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 520
                interpolator = PathInterpolator(0.2f, 0.8f, 0.2f, 1.0f)
                addUpdateListener { drawn = it.animatedValue as Float; invalidate() }
                start()
            }
        } else drawn = 1f
        updateMotion()
        invalidate()
    }

    private fun motionOn(): Boolean = ValueAnimator.areAnimatorsEnabled()

    private fun updateMotion() {
        // The ticker runs only while the view is visible, attached and animations are enabled.
        val on = visible && isAttachedToWindow && motionOn() &&
            (state == LinkPolicy.Shown.LINKING ||
                (state == LinkPolicy.Shown.LINKED && card && flowing))
        if (on && !ticker.isStarted) ticker.start()
        // Resetting elapsed and redrawing leaves a still frame with dash phase 0.
        if (!on && ticker.isStarted) { ticker.end(); elapsed = 0; invalidate() }
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        visible = isVisible
        updateMotion()
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); updateMotion() }
    /**
     * end() jumps drawn to 1, so a detached line is never left half drawn.
     */
    override fun onDetachedFromWindow() { ticker.end(); drawAnim?.end(); super.onDetachedFromWindow() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = ((if (card) 120f else 34f) * d).toInt()
        val h = ((if (card) 24f else 10f) * d).toInt()
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(c: Canvas) {
        val st = state ?: return
        val offline = st == LinkPolicy.Shown.OFFLINE
        val color = context.getColor(if (offline) R.color.link_off else R.color.link)
        line.color = color
        dot.color = color
        val cy = height / 2f
        val sign = if (layoutDirection == LAYOUT_DIRECTION_RTL) -1f else 1f
        // Dot centres sit r + 1 px inside the edges so the whole dot fits; RTL swaps the start and
        // far ends.
        val x0 = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - r - 1f else r + 1f
        val xEnd = if (layoutDirection == LAYOUT_DIRECTION_RTL) r + 1f else width - r - 1f

        // the line between the endpoint dots, drawn in from the start dot
        val xa = x0 + sign * (r + d)
        val xb = xEnd - sign * (r + d)
        path.reset()
        path.moveTo(xa, cy)
        path.lineTo(xa + (xb - xa) * drawn, cy)
        line.pathEffect = when {
            st == LinkPolicy.Shown.LINKED -> null
            else -> {
                // a shrinking dash phase scrolls the pattern toward the far end while linking
                val phase = if (st == LinkPolicy.Shown.LINKING) 2f * dash * (1f - (elapsed % 1200) / 1200f) else 0f
                DashPathEffect(floatArrayOf(dash, dash), phase)
            }
        }
        c.drawPath(path, line)

        // endpoint dots: hollow ring vs filled disc; the far dot fades in as the draw-in completes
        dot.style = if (offline) Paint.Style.STROKE else Paint.Style.FILL
        dot.strokeWidth = d * 1.5f
        // A ring's stroke is centred on its radius, so subtracting half the stroke keeps the outer
        // edge at r.
        val dotR = if (offline) r - dot.strokeWidth / 2f else r
        c.drawCircle(x0, cy, dotR, dot)
        // Far dot alpha: drawn 0.85 gives 0, 0.925 gives 127, and 1 gives 255.
        dot.alpha = (((drawn - 0.85f) / 0.15f).coerceIn(0f, 1f) * 255).toInt()
        c.drawCircle(xEnd, cy, dotR, dot)
        // The paint is shared, so alpha is restored before the next draw.
        dot.alpha = 255

        // travelling pulse from the start dot to the far dot, followed by a pause
        if (st == LinkPolicy.Shown.LINKED && card && flowing && ticker.isStarted && drawn >= 1f) {
            val period = 2600L
            val within = elapsed % period
            // The pulse travels for 1400 ms, then pauses for 1200 ms.
            if (within < 1400) {
                val t = travel.getInterpolation(within / 1400f)
                // The pulse fades in over the first 10% of travel and out over the last 20%.
                val alpha = when { t < 0.1f -> t / 0.1f; t > 0.8f -> (1f - t) / 0.2f; else -> 1f }
                dot.style = Paint.Style.FILL
                dot.alpha = (alpha * 255).toInt()
                c.drawCircle(x0 + (xEnd - x0) * t, cy, r, dot)
                dot.alpha = 255
            }
        }
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) { super.onRtlPropertiesChanged(layoutDirection); invalidate() }
}
