/*
 * Lets the user draw measurement lines over a rotated photo and save the result as a combined
 * image. Touches on the canvas fill a fixed-size array of points two at a time, and each finished
 * pair becomes a rotated line widget labelled with the value of the matching child measurement.
 * Every change to the points goes through updateWidgetColor, which rebuilds all widgets from the
 * array. Deletions are confirmed in DialogActivity and applied later in onActivityResult, and
 * saving screenshots the lines alone, merges them with a raw image and returns to the capture
 * screen.
 */
package com.vallalor.tti.tools.ldm.drawing

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.vallalor.tti.settings.AppSettings
import com.vallalor.tti.tools.ldm.LDMActivity
import com.vallalor.tti.tools.ldm.Measurement
import com.vallalor.tti.utils.AppUtilities
import com.vallalor.tti.utils.StringCallback
import com.obrenia.phoneworks.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Canvas child k (k ≥ 1) always stands for point pair k-1 and for child measurement k-1, which is
 * how deletion maps a tapped widget back to its points and its label.
 */
@SuppressLint("ClickableViewAccessibility")
class LDMDrawingActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var dialog: ProgressDialog
    /**
     * Counts completed lines; when it reaches the measurement's child count, further touches are
     * ignored until something is deleted.
     */
    var clickCount = 0
    private lateinit var background: ImageView

    //Measurement model with its child measurements
    var measurement: Measurement? = null
        private set

    //Instruction labels for the current shape
    private lateinit var instructionList: Array<String>

    //Touched points; each consecutive pair forms one line
    private lateinit var points: Array<Point?>

    /**
     * Visible only while a pair is half done, marking where its first point was placed.
     */
    private lateinit var cursor: ImageView
    private lateinit var canvas: RelativeLayout
    private lateinit var instruction: TextView

    //Offset subtracted from touch coordinates when recording a point
    private var touchOffset = 0f
    /**
     * Used for the background photo, the saved screenshot path and the capture screen opened on
     * finish.
     */
    private lateinit var imagePath: String

    //Used to re-bind touch
    private var touchListener: View.OnTouchListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_distance_drawing)
        dialog = ProgressDialog(this)
        dialog.setCancelable(false)
        dialog.setMessage(getString(R.string.please_wait))
        // The children are sorted here because child order decides which line each value labels.
        measurement = intent.getSerializableExtra("value") as Measurement?
        measurement!!.children.sort()
        imagePath = intent.extras!!.getString("path", "")
        background = findViewById(R.id.drawing_background)
        loadBackgroundImage()
        val projectName = intent.extras!!.getString("project_name", "")
        (findViewById<View>(R.id.drawing_projectname) as TextView).text = projectName
        findViewById<View>(R.id.drawing_menu).setOnClickListener(this)
        instruction = findViewById(R.id.drawing_instruction)
        findViewById<View>(R.id.drawing_control_delete).setOnClickListener(this)
        findViewById<View>(R.id.drawing_control_save).setOnClickListener(this)
        cursor = findViewById(R.id.drawing_cursor)
        canvas = findViewById(R.id.drawing_canvas)
        // Half of an 8dp marker is taken off every recorded touch; at density 2.0 the size is 16px
        // and the offset 8px.
        val scale = resources.displayMetrics.density
        val size = 8 * scale
        touchOffset = size / 2
        colorGroup = findViewById(R.id.drawing_color_black_white)
        colorGroup.setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int -> updateWidgetColor() }
        // The first touch of a pair shows the cursor and records a point; the second hides it,
        // records the end point and redraws. The touch is consumed either way.
        touchListener = View.OnTouchListener { view: View?, event: MotionEvent? ->
            if (event!!.action == MotionEvent.ACTION_DOWN) {
                if (cursor.visibility == View.VISIBLE) {
                    cursor.visibility = View.INVISIBLE
                    recordTouch(event)
                    sortPointPairs()
                    updateWidgetColor()
                    // After this increment, reaching the child count detaches the listener;
                    // onActivityResult attaches it again after a deletion.
                    clickCount++
                    if (clickCount == measurement!!.childCount()) {
                        canvas.setOnTouchListener(null)
                    }
                } else {
                    // Centres the cursor on the touch; width and height are whole pixels, so
                    // halving rounds down.
                    cursor.x = event.x - cursor.width/2
                    cursor.y = event.y - cursor.height/2
                    cursor.visibility = View.VISIBLE
                    recordTouch(event)
                }
                instruction.text = buildInstructionText()
            }
            true
        }
        canvas.setOnTouchListener(touchListener)
        resetInstructions()
        updateWidgetColor()
    }

    /**
     * The array holds two points per line: 2 for a line or triangle, 4 for a square and 6 for a
     * cube. Other types keep 2 points and leave instructionList unset.
     */
    private fun resetInstructions() {
        points = Array(2, { i -> null })
        when (measurement!!.type) {
            Measurement.ShapeType.LINE -> {
                instructionList = resources.getStringArray(R.array.ldm_distance_instruction)
            }

            Measurement.ShapeType.SQUARE -> {
                instructionList = resources.getStringArray(R.array.ldm_square_instruction)
                points = Array(4) { i -> null }
            }

            Measurement.ShapeType.TRIANGLE -> {
                instructionList = resources.getStringArray(R.array.ldm_triangle_instruction)
            }

            Measurement.ShapeType.CUBE -> {
                instructionList = resources.getStringArray(R.array.ldm_cube_instruction)
                points = Array(6) { i -> null }
            }

            else -> {
            }
        }
        instruction.text = buildInstructionText()
    }


    /**
     * Decoding and the -90° rotation run off the main thread, and only the view update returns to
     * it. If the rotated bitmap is null, a plain colour is shown instead.
     */
    private fun loadBackgroundImage() {
        lifecycleScope.launch(Dispatchers.Default) {
            val img = BitmapFactory.decodeFile(imagePath)
            val back = AppUtilities.rotateBitmap(img, -90f)
            withContext(Dispatchers.Main) {
                if (back == null) {
                    background.setBackgroundColor(
                        ContextCompat.getColor(
                            baseContext,
                            R.color.ldm_bg
                        )
                    )
                } else {
                    background.setImageBitmap(back)
                }
            }
        }
    }

    /**
     * The widget is placed with its top-left corner at the start point, and its inner line is as
     * wide as the distance between the points; for (0,0) to (30,40) that is 50px.
     */
    private fun createWidgetLayout(resId: Int, from: Point, to: Point): RelativeLayout {
        val relativeLayout = layoutInflater.inflate(resId, null) as RelativeLayout
        relativeLayout.x = from.x.toFloat()
        relativeLayout.y = from.y.toFloat()

        val widgetLine: LinearLayout = relativeLayout.findViewById(R.id.drawing_widget_line)
        widgetLine.layoutParams.width = AppUtilities.distance(
            from.x.toDouble(),
            from.y.toDouble(),
            to.x.toDouble(),
            to.y.toDouble()
        )
            .toInt()
        return relativeLayout
    }

    /**
     * A pending single point is dropped first, then the tapped widget's pair. With 4 slots all
     * filled, a long press on canvas child 2 clears slots 2 and 3.
     */
    private fun removePoint(widget: View) {
        if (countPoints() % 2 == 1) {
            points[countPoints() - 1] = null
        }
        val index = canvas.indexOfChild(widget)
        // The widget is removed here, but redrawWidgets rebuilds all children from the array, so
        // the placeholder order comes back.
        canvas.removeView(widget)
        points[index * 2 - 1] = null
        points[index * 2 - 2] = null
        updateWidgetColor()
    }

    /**
     * Rotation is about the widget's left edge, so the line turns around its start point.
     */
    private fun alignWidget(from: Point, to: Point, widget: RelativeLayout) {
        widget.pivotX = 0f
        widget.pivotY = .5f
        widget.rotation = AppUtilities.angleBetween(from, to).toFloat()
    }

    /**
     * Rebuilds with the black or white line layout; if neither button is checked, nothing is
     * redrawn.
     */
    private fun updateWidgetColor() {
        when (colorGroup.checkedRadioButtonId) {
            R.id.drawing_color_black -> {
                redrawWidgets(R.layout.widget_drawing_line_black)
            }
            R.id.drawing_color_white -> {
                redrawWidgets(R.layout.widget_drawing_line_white)
            }
        }
    }

    /**
     * Hides the controls, header, logo and photo so the screenshot holds only the drawn lines.
     */
    private fun setChromeVisibility(visibility: Int) {
        findViewById<View>(R.id.drawing_control_layout).visibility = visibility
        findViewById<View>(R.id.drawing_header_layout).visibility = visibility
        background.visibility = visibility
        findViewById<View>(R.id.drawing_logo).visibility = visibility
    }

    /**
     * Every exit, including back and the menu button, reopens the capture screen with the same
     * image path.
     */
    override fun finish() {
        LDMActivity.openCapture(this, imagePath)
        super.finish()
    }

    /**
     * The view is kept in pendingView because the answer arrives later in onActivityResult; child
     * index k names instruction k-1.
     */
    private fun confirmDeleteWidget(view: View) {
        pendingView = view
        val intent = Intent(this, DialogActivity::class.java)
        intent.putExtra(
            "message",
            resources.getString(
                R.string.ldm_draw_delete_alert_msg, instructionList[canvas.indexOfChild(view) - 1]
            )
        )
        startActivityForResult(intent, 1)
    }

    /**
     * Request code 0 means "delete all" and 1 means "delete one" in onActivityResult.
     */
    private fun confirmDeleteAll() {
        val intent = Intent(this, DialogActivity::class.java)
        intent.putExtra("message", resources.getString(R.string.ldm_draw_delete_all_alert_msg))
        startActivityForResult(intent, 0)
    }

    /**
     * The progress dialog stays up and the activity finishes only after both files are written.
     */
    private fun saveDrawing() {
        dialog.show()
        setChromeVisibility(View.INVISIBLE)
        val capture = AppUtilities.captureScreenshot(this, findViewById<View>(R.id.drawing_rootview), null)
        // The chrome comes back straight after the synchronous capture, so it only briefly
        // disappears.
        setChromeVisibility(View.VISIBLE)
        val dir = AppUtilities.getAppDir(this)
        val uid = System.currentTimeMillis()
        val overlayPath = "${dir.absolutePath}${File.separator}$uid.jpeg"
        AppUtilities.saveBitmapAsync(
            this,
            capture,
            AppUtilities.toScreenshotPath(overlayPath),
            object : StringCallback {
                // The lines-only overlay is laid over the raw image and written to the screenshot
                // path of imagePath.
                override fun onResult(overlay: String?) {
                    val rawPath = LDMActivity.buildNoResultPath(imagePath)
                    val raw = BitmapFactory.decodeFile(rawPath)
                    val bitmap = AppUtilities.overlayBitmaps(BitmapFactory.decodeFile(overlay), raw)
                    // The temporary overlay and raw files are removed once decoded.
                    File(overlay).delete()
                    File(rawPath).delete()
                    AppUtilities.saveBitmapToFile(
                        this@LDMDrawingActivity,
                        bitmap,
                        AppUtilities.toScreenshotPath(imagePath),
                        object : StringCallback {
                            override fun onResult(path: String?) {
                                dialog.dismiss()
                                finish()
                            }
                        }
                    )

                }
            },
            true
        )
    }

    //Inserts a point at the first free slot
    private fun recordTouch(event: MotionEvent) {
        val location = Point()
        location.x = (event.x - touchOffset).toInt()
        location.y = (event.y - touchOffset).toInt()
        // Because the first null is the free slot, a touch after a deletion refills the gap before
        // any later empty pair.
        points[countPoints()] = location
    }

    //Orders each pair of points by x, left to right
    private fun sortPointPairs() {
        // Puts the leftmost point of each pair first, so the widget starts there. For example,
        // (200,50),(100,80) becomes (100,80),(200,50).
        var i = 0
        while (i < points.size) {
            if (!(points[i] == null || points[i + 1] == null)) {
                if (points[i]!!.x > points[i + 1]!!.x) {
                    //Switch
                    val temp = points[i]
                    points[i] = points[i + 1]
                    points[i + 1] = temp
                }
            }
            i += 2
        }
    }

    /**
     * Clearing the points and redrawing leaves only placeholders, so no line widgets remain.
     */
    private fun resetDrawing() {
        clickCount = 0
        resetInstructions()
        cursor.visibility = View.INVISIBLE
        updateWidgetColor()
    }

    /**
     * Removes every canvas child except the first, then inserts one child per pair at index
     * pair+1, so indices stay aligned with the array.
     */
    private fun redrawWidgets(layoutWidgetResource: Int) {
        if (canvas.childCount > 1)
            canvas.removeViews(1, canvas.childCount - 1)
        run loop@{
            (0 until points.size - 1 step 2).forEach { i ->
                val p1 = points[i]
                val p2 = points[i + 1]
                if (!(p1 == null || p2 == null)) {
                    val widget = createWidgetLayout(layoutWidgetResource, p1, p2)
                    val elementIndex = i / 2 + 1
                    canvas.addView(widget, elementIndex)
                    alignWidget(p1, p2, widget)
                    // Pair k shows child k's value, stored in metres and converted to feet for the
                    // imperial setting.
                    val value: Float = measurement!!.children[elementIndex - 1].value
                    val valueView: TextView = widget.findViewById(R.id.drawing_widget_value)
                    if (AppSettings.getUnitOfMeasureLDM(this) == AppSettings.UnitOfMeasure.IMPERIAL) {
                        valueView.text = AppUtilities.formatFeetInches(
                            this,
                            AppUtilities.metersToFeet(value.toDouble()).toFloat()
                        )
                    } else {
                        val prepend = StringBuilder().append("")
                            .append(value).append("m")
                        valueView.text = prepend.toString()
                    }
                    // A long press on a line starts the single-delete confirmation.
                    widget.setOnLongClickListener { v: View ->
                        confirmDeleteWidget(v)
                        true
                    }
                } else {
                    // An empty view takes the place of an incomplete pair so that later widgets
                    // keep their indices.
                    val elementIndex = i / 2 + 1
                    canvas.addView(View(this), elementIndex)
                }
                if (i + 2 >= points.size) return@loop
            }
        }
    }

    /**
     * Returns the index of the first empty slot, which equals the point count only while the
     * filled slots have no gaps.
     */
    private fun countPoints(): Int {
        for (i in points.indices) {
            if (points[i] == null) {
                return i
            }
        }
        return points.size
    }

    /**
     * The instruction shown is for the pair being drawn. With 4 slots and 1 point, touch = 1 gives
     * instructionList[0]; with 4 points, touch = 3 exceeds 2, so the touch-and-hold hint is shown.
     */
    private fun buildInstructionText(): String {
        val touch = countPoints() / 2 + 1
        return if (touch > points.size / 2) {
            getString(R.string.ldm_draw_touch_hold)
        } else {
            getString(
                R.string.ldm_draw_instruction, instructionList[touch - 1]
            )
        }
    }

    /**
     * Acts only on RESULT_OK, and both branches read the boolean "isDelete" from the result
     * extras.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    if (data!!.extras!!.getBoolean("isDelete")) {
                        // The listener is attached again because it may have been detached after
                        // the last line.
                        resetDrawing()
                        canvas.setOnTouchListener(touchListener)
                    }
                }
                1 -> {
                    if (data!!.extras!!.getBoolean("isDelete")) {
                        // removePoint has dropped any half-drawn pair, so the cursor is hidden and
                        // the line count goes down by one.
                        pendingView?.let { removePoint(it); clickCount--; cursor.visibility =
                            View.INVISIBLE;
                            canvas.setOnTouchListener(touchListener);
                            instruction.text = buildInstructionText() }
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        finish()
    }

    private var pendingView: View? = null
    private lateinit var colorGroup: RadioGroup
    override fun onClick(v: View) {
        when(v.id) {
            R.id.drawing_control_delete -> {
                // The delete-all confirmation only opens when at least one point has been
                // recorded.
                if (points.any { it != null })
                    confirmDeleteAll()
            }
            R.id.drawing_control_save -> {saveDrawing()}
            R.id.drawing_menu -> {finish()}
        }
    }


}
