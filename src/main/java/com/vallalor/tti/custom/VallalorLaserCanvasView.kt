/*
 * Draws a tilt indicator. It shows either two circles spaced apart by the whole-degree tilt, or a
 * dashed horizontal line once the circles would spread past the smaller side of the view. setTilt
 * stores the tilt and a rotation and triggers a redraw. onDraw rotates the canvas about the centre
 * set in onSizeChanged and chooses which of the two to draw. The host activity fixes the draw type
 * and, when it implements ViewTypeListener, is told of each switch between circles and line.
 */
package com.vallalor.tti.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.vallalor.tti.tools.laserlevel.LaserLevelActivity
import com.vallalor.tti.tools.laserpointer.LaserPointerActivity
import com.vallalor.tti.tools.ldm.LDMActivity
import com.vallalor.tti.utils.AppUtilities
import com.obrenia.phoneworks.R
import kotlin.math.floor

class VallalorLaserCanvasView : View {
    private var size = 0
    private var h = 0
    private var w = 0
    /**
     * Radius in pixels, 50 dp by default; setCircleRadius replaces it.
     */
    private var circleRadius = 0
    private val density: Float
    /**
     * Rewritten on every onDraw, so a reader outside sees the result of the last draw: true while
     * circles are shown.
     */
    @JvmField
    var isInRange = false

    private var ang = 0f
    private var angle = 0f
    /**
     * Set from the host activity by initType; only type 0 shifts the line vertically by the tilt.
     */
    private var type = 0
    /**
     * Pixels of circle offset per whole degree of tilt.
     */
    var mFactor = 10f

    /**
     * Last type reported to the listener; the starting -1 makes the first draw report, and setting
     * it back to -1 forces another report.
     */
    var lastViewType = -1

    /**
     * View centre, (0, 0) until onSizeChanged runs.
     */
    private val point = Point(0, 0)
    private val bitmapPaint: Paint = Paint()
    var laserLevelStroke = 0f
    private val dashPaint: Paint = Paint()
    private val notMatchPaint: Paint = Paint()
    private val matchPaint: Paint = Paint()

    private var listener: ViewTypeListener? = null


    interface ViewTypeListener {
        fun onViewTypeChanged(type: Int)
    }

    /**
     * Only this constructor flips the view vertically; inflation from XML goes through the
     * two-argument constructor, which leaves the scale alone.
     */
    constructor(context: Context) : this(context, null) {
        initType(context)
        initRadius()
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        scaleX = 1f
        scaleY = -1f
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        density = context.resources.displayMetrics.density
        laserLevelStroke = 5 * density
        initType(context)
        initRadius()
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        // Only a host that implements ViewTypeListener gets callbacks; any other host is never
        // notified.
        if (context is ViewTypeListener) {
            this.listener = context
        }

        bitmapPaint.isFilterBitmap = false

        dashPaint.isAntiAlias = true
        dashPaint.color = Color.RED
        dashPaint.strokeWidth = laserLevelStroke
        dashPaint.style = Paint.Style.STROKE
        dashPaint.pathEffect = DashPathEffect(floatArrayOf(30f, 30f), 0f)

        notMatchPaint.isAntiAlias = true
        notMatchPaint.color = ContextCompat.getColor(context, R.color.circle_level_not_match)
        matchPaint.isAntiAlias = true
        matchPaint.color = ContextCompat.getColor(context, R.color.circle_level_match)
    }

    /**
     * Any host other than these three activities falls back to 0, the same as
     * LaserPointerActivity.
     */
    private fun initType(context: Context) {
        type = if (context is LaserPointerActivity) {
            0
        } else if (context is LaserLevelActivity) {
            1
        } else if (context is LDMActivity) {
            2
        } else {
            0
        }
    }

    private fun initRadius() {
        circleRadius = (50 * density).toInt()
    }

    /**
     * ang sets the circle spread and, for type 0, the line shift; angle is the canvas rotation in
     * degrees about the centre.
     */
    fun setTilt(ang: Float, angle: Float) {
        this.ang = ang
        this.angle = angle
        this.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val deg = ang + 90
        // Only the whole-degree part of the tilt counts; with mFactor 10 and ang -88.4, deg is
        // 1.6, floor gives 1, so offset is 10 px.
        val offset = (floor(deg.toDouble()) * mFactor).toFloat()
        val topY = point.y - offset
        val bottomY = point.y + offset
        val circleDrawDistance = AppUtilities.distance(
            point.x.toDouble(),
            topY.toDouble(),
            point.x.toDouble(),
            bottomY.toDouble()
        )
        // The circles' separation is 2 * offset; once it exceeds the smaller side, the line is
        // drawn instead.
        isInRange = circleDrawDistance <= size

        // The rotation applies to the circles as well as the line.
        canvas.rotate(angle, point.x.toFloat(), point.y.toFloat())

        if (isInRange) {

            // topY equals bottomY only when offset is 0, meaning ang + 90 floors to zero; the
            // circles then overlap and use the match colour.
            if (topY == bottomY) {
                canvas.drawCircle(
                    point.x.toFloat(),
                    topY,
                    circleRadius.toFloat(),
                    matchPaint
                )
            } else {
                canvas.drawCircle(
                    point.x.toFloat(),
                    topY,
                    circleRadius.toFloat(),
                    notMatchPaint
                )
                canvas.drawCircle(
                    point.x.toFloat(),
                    bottomY,
                    circleRadius.toFloat(),
                    notMatchPaint
                )
            }
        } else when (type) {
            0 -> {
                // Shifts the line in proportion to the tilt, in the rotated frame; with h 800 and
                // ang -45 it moves by -400 px.
                canvas.translate(0f, (ang / 90f) * h)

                // The line starts one view width left of the view and ends one width right of it,
                // so small rotations keep its ends outside the view.
                canvas.drawLine(
                    (-w).toFloat(),
                    point.y.toFloat(),
                    (w * 2).toFloat(),
                    point.y.toFloat(),
                    dashPaint
                )
            }
            1, 2 -> canvas.drawLine(
                (-w).toFloat(),
                point.y.toFloat(),
                (w * 2).toFloat(),
                point.y.toFloat(),
                dashPaint
            )
        }

        // View type: 0 while the circles are drawn, 1 while the line is drawn
        if (this.listener != null && lastViewType != if (isInRange) 0 else 1) {
            // Storing the type before the callback makes it fire only on a switch, not on every
            // redraw.
            lastViewType = if (isInRange) 0 else 1
            this.listener!!.onViewTypeChanged(if (isInRange) 0 else 1)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        this.w = w
        this.h = h
        // size becomes the smaller side; for a 1080 x 1920 view with mFactor 10, circles stay up
        // to 54 whole degrees (separation 1080 px), and 55 switches to the line.
        this.size = w
        if (w > h) {
            this.size = h
        }
        point.x = w / 2
        point.y = h / 2

    }

    fun setCircleRadius(radius: Int) {
        // radius is in dp; nothing here calls invalidate, so the change shows on the next draw.
        circleRadius = (radius * density).toInt()
    }

    /**
     * strokeWidth is in dp and is applied straight to the dash paint.
     */
    fun setLaserLevelStroke(strokeWidth: Int) {
        // laserLevelStroke holds the pixel width; as with setCircleRadius, the new width appears
        // only on the next redraw.
        laserLevelStroke = strokeWidth * density
        dashPaint.strokeWidth = laserLevelStroke
    }

}
