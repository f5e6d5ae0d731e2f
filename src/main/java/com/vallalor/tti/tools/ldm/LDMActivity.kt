/*
 * Runs the laser distance measuring screen. Readings arrive from the headset device in
 * onDataReceived and are shown live while the laser button is on. Each shutter press stores the
 * current distance as one part of a line, square, triangle or cube measurement in readingsAdapter,
 * newest first. The plus and minus radio buttons combine selected readings through
 * rebuildMeasurement, commitPendingMeasurement and updateReadings. A rotation sensor drives the
 * level indicator. With the laser off, the shutter captures a photo and two screenshots, and
 * swipes on the thumbnail discard them or record them in history. The flags measuring,
 * measurementComplete and measurementIndex, together with pendingMeasurement, are shared by the
 * laser button, the shutter and both radio groups, so the sequence laser on, shutter presses,
 * laser off decides what each handler does.
 */
package com.vallalor.tti.tools.ldm

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.SensorManager
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.vallalor.tti.HeadSetActivity
import com.vallalor.tti.ToolHistoryActivity
import com.vallalor.tti.adapter.LdmListAdapter
import com.vallalor.tti.audio.DeviceData
import com.vallalor.tti.audio.ScanMode
import com.vallalor.tti.audio.ToolType
import com.vallalor.tti.custom.VallalorLaserCanvasView
import com.vallalor.tti.custom.camera.CameraView
import com.vallalor.tti.custom.camera.OnPhotoSavedListener
import com.vallalor.tti.custom.camera.PictureSaver
import com.vallalor.tti.notes.NotesActivity
import com.vallalor.tti.sensor.RotationSensor
import com.vallalor.tti.settings.AppSettings
import com.vallalor.tti.tools.ldm.Measurement.ShapeType
import com.vallalor.tti.tools.ldm.drawing.DialogActivity
import com.vallalor.tti.tools.ldm.drawing.LDMDrawingActivity
import com.vallalor.tti.tools.moisture.MaterialActivity
import com.vallalor.tti.utils.AppUtilities
import com.vallalor.tti.utils.ImageViewUtils
import com.vallalor.tti.utils.PermissionHelper
import com.vallalor.tti.utils.PermissionType
import com.vallalor.tti.utils.ProtocolDecoder
import com.vallalor.tti.utils.touch.SwipeTouchListener
import com.obrenia.phoneworks.R
import java.io.File
import kotlin.math.floor

/**
 * The distance measurement tool view.
 */
class LDMActivity : HeadSetActivity(), View.OnClickListener, AnimationListener, HeadSetActivity.DataCallback,
    RadioGroup.OnCheckedChangeListener, RotationSensor.RotationListener {
    /**
     * Root layout that both screenshots in saveCapturedPhoto are taken from.
     */
    private lateinit var rootView: View
    private lateinit var bmReading: TextView
    private lateinit var bmReadingTag: TextView
    private lateinit var levelCanvas: VallalorLaserCanvasView
    private lateinit var menu: ImageView
    private lateinit var shutterButton: Button
    private lateinit var shutterLayout: View
    private lateinit var settingsButton: ImageView
    private lateinit var notesButton: ImageView
    private lateinit var historyButton: ImageView
    private lateinit var blankView: FrameLayout
    private lateinit var slideOutAnimation: Animation
    private lateinit var cameraPreview: CameraView
    private lateinit var laserButton: ImageView
    private lateinit var currentReadingView: TextView
    private lateinit var currentReadingNextLine: TextView
    private lateinit var readingsList: ListView
    private lateinit var plusButton: RadioButton
    private lateinit var minusButton: RadioButton
    private lateinit var measurementGroup: RadioGroup
    private lateinit var updateReadingsGroup: RadioGroup
    private lateinit var measurementCanvas: MeasurementCanvasView
    private lateinit var cameraToggle: ImageView
    private lateinit var capturePreview: ImageView
    private lateinit var slideDownAnimation: Animation
    private lateinit var historyZoomInAnimation: Animation
    private lateinit var pictureCallback: PictureSaver
    /**
     * Read and reset in onAnimationEnd: when true, one slide-out end skips the history zoom, then
     * the flag clears itself.
     */
    private var skipHistoryAnimation = false
    /**
     * Backs the readings list; takeMeasurement and commitPendingMeasurement insert at position 0,
     * so index 0 is the newest item and the last index is the oldest.
     */
    private lateinit var readingsAdapter: LdmListAdapter

    /** List items. */
    private var readings: List<Measurement> = ArrayList()

    /** The currently selected measurement type. */
    private var currentMeasurement = Measurement(ShapeType.LINE)

    /** Readings to be committed. */
    private var pendingMeasurement: Measurement = Measurement(ShapeType.LINE)

    /** Device orientation sensor driving the level line. */
    private lateinit var rotationSensor: RotationSensor
    /**
     * Whole degrees shown by the level indicator, recomputed on every onRotationChanged call.
     */
    private var displayedAngle = 0
    private lateinit var levelReferenceLine: ImageView
    private lateinit var levelReferenceAngle: TextView
    private lateinit var levelCurrentAngle: TextView
    private lateinit var circleCurrentAngle: TextView
    private lateinit var levelIndicatorLayout: RelativeLayout
    private lateinit var levelIndicatorText: TextView

    /** The number of completed measurements. */
    private var measurementCount = 0

    /** Whether readings are added (true) or subtracted. */
    private var plusSelected = false

    /** Whether a measurement is currently being taken. */
    private var measuring = false

    /** Whether all parts of the current measurement have been read. */
    private var measurementComplete = false
    /**
     * While true, onPause keeps the rotation sensor and camera running; set before the
     * draw-on-photo dialog starts and cleared at the end of onActivityResult.
     */
    private var externalActivityPending = false

    /**
     * measurementIndex is the part number within the current measurement for the next reading,
     * measurementTotal is the number of parts of the current measurement.
     */
    private var measurementIndex = 0
    /**
     * Set by selectMeasurementType to 1 for a line, 2 for a square or triangle and 3 for a cube;
     * takeMeasurement completes a shape when measurementIndex reaches it.
     */
    private var measurementTotal = 1
    /**
     * Latest device reading in meters; 0.0 means no reading, which makes the shutter refuse a
     * measurement. takeMeasurement resets it to 0.0 after storing it.
     */
    private var currentDistance = 0.0

    /** The last checked measurement radio button. */
    private var checkedMeasurementId = 0
    /**
     * Set by updateReadings when at least one list item is selected, and used there to choose
     * between showing the pending value, the combined total or the plain distance.
     */
    private var hasActiveReadings = false
    /**
     * Ten slots, one per control, written by captureVisibilityState and read back by
     * restoreVisibilityState in the same index order.
     */
    private val visibilityStates = IntArray(10)

    /** Callback when the picture is saved. */
    private val cameraCallback: OnPhotoSavedListener = object : OnPhotoSavedListener {

        // Hides the controls first, then waits 500 ms before taking the screenshots, so the views
        // can redraw without the controls before they are captured.
        override fun onPhotoSaved(path: String) {
            captureVisibilityState()
            setControlsVisibility(View.INVISIBLE)
            blankView.postDelayed({ saveCapturedPhoto(path) }, 500)
        }
    }

    /**
     * The slot order here must match restoreVisibilityState exactly, or controls get each other's
     * visibility. A missing battery view is recorded as VISIBLE.
     */
    private fun captureVisibilityState() {
        visibilityStates[0] = blankView.visibility
        visibilityStates[1] = menu.visibility
        visibilityStates[2] = historyButton.visibility
        visibilityStates[3] = notesButton.visibility
        visibilityStates[4] = shutterLayout.visibility
        visibilityStates[5] = capturePreview.visibility
        visibilityStates[6] = batteryView?.visibility ?: View.VISIBLE
        visibilityStates[7] = settingsButton.visibility
        visibilityStates[8] = levelIndicatorLayout.visibility
        visibilityStates[9] = levelIndicatorText.visibility
    }

    /** Instructions shown for each measurement step. */
    lateinit var lineReadings: Array<String>
    lateinit var squareReadings: Array<String>
    lateinit var cubeReadings: Array<String>
    lateinit var triangleReadings: Array<String>

    /**
     * Passed to the move animation started by a left swipe on the thumbnail. When the animation
     * ends, the shutter and thumbnail are re-enabled and the thumbnail is hidden, which ends the
     * capture cycle.
     */
    val animationListener: AnimationListener = object : AnimationListener {

        override fun onAnimationStart(animation: Animation) {
        }

        override fun onAnimationEnd(animation: Animation) {
            shutterButton.isEnabled = true
            capturePreview.isEnabled = true
            capturePreview.visibility =View.GONE
        }

        override fun onAnimationRepeat(animation: Animation) {
        }
    }

    /** Commits a multiple-measurement drawing. */
    private fun commitPendingMeasurement() {
        // Does nothing but deselect pendingMeasurement when it has no children. A line parent is
        // built from the two newest list items, so the caller must make sure the list has at least
        // two; takeMeasurement checks count > 1 first.
        if (pendingMeasurement.childCount() > 0) {
            try {
                val parent: Measurement
                if (pendingMeasurement.type == ShapeType.LINE) {
                    parent = Measurement(pendingMeasurement.type)
                    // Indices 0 and 1 are the two newest readings, because new readings are
                    // inserted at the top.
                    for (i in 0..1) {
                        parent.addChild(readingsAdapter.getItem(i))
                    }
                    parent.setAdditive(plusSelected)
                } else {
                    // Other shapes take a clone of the pending shape, give it the pending
                    // children, then call clearChildren on the pending measurement. If clone
                    // throws, nothing is inserted, but pendingMeasurement is still deselected
                    // below.
                    parent = pendingMeasurement.clone() as Measurement
                    parent.setChildren(pendingMeasurement.children)
                    pendingMeasurement.clearChildren()
                }
                // The committed parent is selected and placed at the top, so updateReadings counts
                // it as an active reading.
                parent.setSelected(true)
                readingsAdapter.insertMeasurement(0, parent)
            } catch (e: CloneNotSupportedException) {
                e.printStackTrace()
            }
        }
        pendingMeasurement.setSelected(false)
    }

    /** Saves the captured photo and screenshots with and without the readings. */
    private fun saveCapturedPhoto(path: String) {
        // Runs after the delay from onPhotoSaved, so the controls are already hidden. The two
        // screenshots differ only in the live reading and the readings list.
        blankView.visibility =View.INVISIBLE

        // Capture the photo with the current readings.
        val timestampView: View? = if (AppSettings.isTimestampLDM(this)) {
            findViewById<View>(R.id.timestamp)
        } else {
            null
        }
        val screenshot = AppUtilities.captureScreenshot(this, rootView, timestampView)

        // capture the photo without the current readings.
        currentReadingView.visibility = View.INVISIBLE
        readingsList.visibility = View.INVISIBLE
        // Saved under buildNoResultPath, for example "1700.jpeg" becomes "1700-noresult.png".
        // openCapture deletes that file once the photo is kept.
        val noResultScreenshot =
            AppUtilities.captureScreenshot(this, rootView, timestampView)
        currentReadingView.visibility = View.VISIBLE
        readingsList.visibility = View.VISIBLE

        // Restores the snapshot that captureVisibilityState took before setControlsVisibility hid
        // the controls.
        restoreVisibilityState()

        // Save the screenshots.
        AppUtilities.saveBitmapAsync(this, screenshot, AppUtilities.toScreenshotPath(path), null, true)
        AppUtilities.saveBitmapAsync(
            this, noResultScreenshot, buildNoResultPath(path), null, true
        )
        AppUtilities.scaleAndSaveImage(this, path, true)

        capturePreview.visibility = View.VISIBLE
        ImageViewUtils.HELPER.loadImage(capturePreview, path)
        showSwipeLeftToSaveTutorial("LDM_TUTORIAL")
    }

    private fun getPartLabel(): String? {
        when (currentMeasurement.type) {
            ShapeType.CUBE -> return cubeParts[3]
            ShapeType.LINE -> return lineParts[0]
            ShapeType.SQUARE -> return squareParts[2]
            ShapeType.TRIANGLE -> return triangleParts[2]
            else -> {
            }
        }
        return null
    }

    /** Rebuilds a multiple-measurement shape. */
    private fun rebuildMeasurement(currentShape: Measurement.ShapeType) {
        // Lines are never regrouped here. For other shapes, every list item that is neither fixed
        // nor selected is gathered into a new selected shape and removed from the list.
        if (currentShape == ShapeType.LINE) {
            return
        }
        val shape = Measurement(currentShape)
        shape.setSelected(true)
        if (measurementCount != 0) {
            var i = 0
            var count = readingsAdapter.count
            while (i < count) {
                val measurement = readingsAdapter.getItem(i)
                if (measurement != null) {
                    if (!measurement.fixed && !measurement.isSelected) {
                        shape.addChild(measurement)
                        if (currentMeasurement.type != ShapeType.LINE) {
                            readingsAdapter.removeMeasurement(i)
                        }
                        // Stepping back after a removal keeps i on the item that slid into slot i.
                        // For example, with A, B, C and B removed at i = 1, i becomes 0 and then 1
                        // again, now pointing at C.
                        i--
                        count--
                    }
                    // A selected item, such as a shape committed earlier, gives pendingMeasurement
                    // its type.
                    if (measurement.isSelected) {
                        pendingMeasurement.setType(measurement.type)
                    }
                }
                i++
            }
        }
        // Re-enables the laser when the gathered shape has children, so another reading can be
        // taken.
        if (shape.children != null || currentMeasurement.type == ShapeType.LINE) {
            laserButton.isEnabled = true
        }
        readingsAdapter.notifyDataSetChanged()
        readingsList.invalidateViews()
    }

    /** Clears measurements. */
    private fun resetMeasurements() {
        // If the laser is on, performClick runs the laser-off branch of onClick first, so
        // measuring stops before the list is cleared.
        if (laserButton.isSelected) {
            laserButton.performClick()
        }
        pendingMeasurement.clearChildren()
        measurementIndex = 0
        readingsAdapter.clear()
        measurementCount = 0
        laserButton.isEnabled = true
        // Detaching the plus/minus listener before clearCheck keeps the uncheck from re-entering
        // onCheckedChanged.
        enableRadioGroup(false)
        updateReadingsGroup.clearCheck()
        // updateReadings runs before measurementComplete is cleared, so it redraws with the list
        // already empty.
        updateReadings()
        measurementComplete = false
    }

    /** Enables or disables the plus and minus buttons. */
    private fun enableRadioGroup(enabled: Boolean) {
        // Besides enabling the buttons, this attaches or detaches the group listener. Every
        // clearCheck that follows enableRadioGroup(false) therefore happens silently.
        plusButton.isEnabled = enabled
        minusButton.isEnabled = enabled
        if (enabled) {
            updateReadingsGroup.setOnCheckedChangeListener(this)
        } else {
            updateReadingsGroup.setOnCheckedChangeListener(null)
        }
    }

    /**
     * Shows the instruction for the next reading of the current measurement.
     */
    private fun updateLiveReading() {
        // measurementIndex must be below the instruction array's length; takeMeasurement resets it
        // to 0 when it reaches measurementTotal, so it stays in range.
        var instruction: String? = null
        when (currentMeasurement.type) {
            ShapeType.CUBE -> instruction = cubeReadings[measurementIndex]
            ShapeType.LINE -> instruction = lineReadings[measurementIndex]
            ShapeType.SQUARE -> instruction = squareReadings[measurementIndex]
            ShapeType.TRIANGLE -> instruction = triangleReadings[measurementIndex]
            else -> {
            }
        }

        // The instruction replaces the live reading only while the laser is on; otherwise the
        // displayed value stays.
        if (laserButton.isSelected) {
            currentReadingView.text = instruction
        }
    }

    /**
     * Updates the active readings display.
     */
    private fun updateReadings() {
        // The adapter's metric flag is the single unit switch that showDistance,
        // showMeasurementValue and toDisplayUnits read, so it is refreshed first.
        when (AppSettings.getUnitOfMeasureLDM(this)) {
            AppSettings.UnitOfMeasure.IMPERIAL -> readingsAdapter.metric = false
            AppSettings.UnitOfMeasure.METRIC -> readingsAdapter.metric = true
            else -> {
            }
        }
        readingsList.invalidateViews()
        // A line shows only the current distance; the plus/minus total below applies only to the
        // other shapes.
        if (currentMeasurement.type == ShapeType.LINE) {
            showDistance(currentDistance.toFloat())
            return
        }
        hasActiveReadings = false
        var total = -1f
        var numAdditives = 0
        val count = readingsAdapter.count
        // Walks from the oldest item (i == 0 reads index count - 1) to the newest. Only selected
        // items take part.
        for (i in 0 until count) {
            val measurement = readingsAdapter.getItem(count - 1 - i)

            if (measurement != null) {
                if (measurement.isSelected) {
                    hasActiveReadings = true
                    val value = measurement.measure(readingsAdapter.metric)
                    // Float.MAX_VALUE from measure marks a reading that cannot be computed. It
                    // becomes the total and stops the loop, and showMeasurementValue then shows
                    // the error text.
                    if (value == Float.MAX_VALUE) {
                        total = value
                        break
                    }
                    val roundedValue = AppUtilities.roundFloat(value, 2)
                    // The selected item at loop position 0 seeds the total. Every later selected
                    // item is added or subtracted according to plusSelected. For example, seed 5.0
                    // and a later 2.25 with plus give 7.25; with minus they give 2.75.
                    if (i == 0) {
                        total = roundedValue
                    }
                    if (i > 0) {
                        numAdditives++
                        if (plusSelected) {
                            total += roundedValue
                        } else {
                            total -= roundedValue
                        }
                    }
                }
            }
        }

        if (total != Float.MAX_VALUE) {
            total = AppUtilities.roundFloat(total, 2)
        }

        // Two selected items after the seed means the combination is full, so no further reading
        // is allowed.
        if (numAdditives == 2) {
            laserButton.isEnabled = false
        }
        currentReadingNextLine.text = ""

        // With no selected items but a valid pending shape, its value is shown with the shape's
        // part label. With selected items, the total is shown, plus a sign marker while a pending
        // shape exists. Otherwise the distance is shown.
        if (!hasActiveReadings && pendingMeasurement.isValid) {
            val value = pendingMeasurement.measure(readingsAdapter.metric)
            currentReadingNextLine.text = getPartLabel()
            showMeasurementValue(value)
        } else if (hasActiveReadings) {
            if (pendingMeasurement.isValid) {
                currentReadingNextLine.text = if (plusSelected) "(+)" else "(-)"
            }
            showMeasurementValue(total)
        } else {
            // A total still at -1 means nothing was seeded, so the current distance, converted to
            // display units, is shown instead.
            if(total == -1f){
                showDistance(toDisplayUnits(currentDistance.toFloat()))
            } else{
                showDistance(total)
            }
        }
    }

    /**
     * Display distance unit after value.
     */
    private fun showDistance(value: Float) {
        // In imperial mode the value argument is not used: the text comes from currentDistance
        // converted from meters to feet and inches. In metric mode the value is rounded to two
        // decimals.
        val unitLabel = if (readingsAdapter.metric) " m" else " ft"
        currentReadingNextLine.text = ""
        bmReading.setText(R.string.distance)
        bmReadingTag.setText(R.string.tap_laser_button_to_measure)
        if (!readingsAdapter.metric) {
            val reading = AppUtilities.formatFeetInches(this, AppUtilities.metersToFeet(currentDistance).toFloat())
            currentReadingView.text = reading
            // While the laser is on, the bottom reading mirrors the live value and its tag
            // switches from the tap hint to the live-reading label.
            if (laserButton.isSelected){
                bmReading.text = reading
                bmReadingTag.setText(R.string.live_reading)
            }
        } else {
            val reading = AppUtilities.roundFloat(value, 2).toString() + unitLabel
            currentReadingView.text = reading
            if (laserButton.isSelected){
                bmReading.text = reading
                bmReadingTag.setText(R.string.live_reading)
            }
        }
    }

    /**
     * Display measured unit after value.
     */
    private fun showMeasurementValue(value: Float) {
        // An error value also disables plus/minus, so an invalid result cannot be combined
        // further.
        if (value == Float.MAX_VALUE) {
            currentReadingView.setText(R.string.error)
            enableRadioGroup(false)
            return
        }
        val unitLabel = if (readingsAdapter.metric) " m" else " ft"
        // Squares are labeled with area units and cubes with volume units, both as plain decimals.
        // Lines and triangles are shown as lengths, in feet and inches in imperial mode.
        if (currentMeasurement.type == ShapeType.SQUARE) {
            val areaUnit = unitLabel + getString(R.string.squared)
            currentReadingView.text = AppUtilities.roundFloat(value, 2).toString() + areaUnit
        } else if (currentMeasurement.type == ShapeType.CUBE) {
            val volumeUnit = unitLabel + getString(R.string.cubed)
            currentReadingView.text = AppUtilities.roundFloat(value, 2).toString() + volumeUnit
        } else {
            if (!readingsAdapter.metric) {
                currentReadingView.text = AppUtilities.formatFeetInches(this, value)
            } else {
                currentReadingView.text = AppUtilities.roundFloat(value, 2).toString() + unitLabel
            }
        }
    }

    /** Constructs the UI. */
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        // batteryView is assigned here and used by the capture and visibility helpers, so
        // initViews must run before any photo is taken.
        rootView = findViewById(R.id.distance_root_layout)
        bmReading = findViewById(R.id.bm_reading)
        bmReadingTag = findViewById(R.id.bm_reading_tag)
        bmReading.setOnClickListener(this)

        levelCanvas = findViewById(R.id.ldm_level_line)
        levelCanvas.setCircleRadius(20)
        levelCanvas.setLaserLevelStroke(2)
        levelReferenceLine = findViewById(R.id.laser_level_ref_line)
        levelReferenceAngle = findViewById(R.id.tv_reference_angle)
        levelCurrentAngle = findViewById(R.id.tv_current_angle)
        circleCurrentAngle = findViewById(R.id.tv_circle_current_angle)
        shutterLayout = findViewById(R.id.shutter_layout)
        menu = findViewById(R.id.distance_menu)
        shutterButton = findViewById(R.id.camera_shutter)
        settingsButton = findViewById(R.id.settings)
        notesButton = findViewById(R.id.iv_notes)
        historyButton = findViewById(R.id.iv_history)
        blankView = findViewById(R.id.blankView)
        shutterButton.setBackgroundResource(R.drawable.ldm_shutter_selector)
        cameraPreview = findViewById(R.id.camera_preview)
        laserButton = findViewById(R.id.laser)
        currentReadingView = findViewById(R.id.live_reading)
        currentReadingView.setOnClickListener(this)
        currentReadingNextLine = findViewById(R.id.live_reading_next_line)
        batteryView = findViewById(R.id.battery_level)
        readingsList = findViewById(R.id.lv_readings)
        findViewById<View>(R.id.distance_measures_trash).setOnClickListener(this)
        updateReadingsGroup = findViewById(R.id.rg_update_readings)
        updateReadingsGroup.clearCheck()
        updateReadingsGroup.setOnCheckedChangeListener(this)
        plusButton = findViewById(R.id.distance_measures_plus)
        minusButton = findViewById(R.id.distance_measures_minus)
        levelIndicatorLayout = findViewById(R.id.ldm_level_indicator)
        levelIndicatorText = findViewById(R.id.tv_level_indicator_text)
        // Leaves plus/minus disabled and its listener detached, overriding the
        // setOnCheckedChangeListener call above, until takeMeasurement completes a shape and
        // enables the group.
        enableRadioGroup(false)

        readingsAdapter = LdmListAdapter(this, R.layout.ldm_list_row, readings)
        readingsList.adapter = readingsAdapter
        measurementCanvas = findViewById(R.id.distance_current_measurement)
        measurementGroup = findViewById(R.id.distance_rg_measurements)
        measurementGroup.setOnCheckedChangeListener(this)
        // Starts from whatever measurement button the layout has checked, so the first
        // onCheckedChanged can be compared against it.
        checkedMeasurementId = measurementGroup.checkedRadioButtonId
        cameraToggle = findViewById(R.id.camera_toggle)
        capturePreview = findViewById(R.id.thumbnail)
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        // A double tap on the reading toggles between metric and imperial units.
        val simpleGestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(event: MotionEvent): Boolean {
                when (AppSettings.getUnitOfMeasureLDM(this@LDMActivity)) {
                    AppSettings.UnitOfMeasure.IMPERIAL -> AppSettings.setUnitOfMeasureLDM(
                        this@LDMActivity, AppSettings.UnitOfMeasure.METRIC
                    )
                    AppSettings.UnitOfMeasure.METRIC -> AppSettings.setUnitOfMeasureLDM(
                        this@LDMActivity, AppSettings.UnitOfMeasure.IMPERIAL
                    )
                    else -> {
                    }
                }
                updateReadings()
                return true
            }
        })
        val touchListener = GestureTouchListener(simpleGestureDetector)
        currentReadingView.setOnTouchListener(touchListener)
        bmReading.setOnTouchListener(touchListener)
        // The shutter starts labeled for photo capture, because the laser is off at start.
        setShutterLabel(true)
    }

    /** Hides or shows the controls around the preview while a photo is taken. */
    private fun setControlsVisibility(visibility: Int) {
        // With the camera preview off, the blank view stays visible as the backdrop for the
        // screenshot; with the preview on, it follows the requested visibility.
        if (cameraToggle.isSelected) {
            blankView.visibility = visibility
        } else {
            blankView.visibility = View.VISIBLE
        }
        menu.visibility = visibility
        historyButton.visibility = visibility
        notesButton.visibility = visibility
        // The shutter row is always removed, whatever visibility is requested;
        // restoreVisibilityState puts it back from the snapshot.
        shutterLayout.visibility = View.GONE
        capturePreview.visibility = visibility
        batteryView?.visibility = visibility
        settingsButton.visibility = visibility
        levelIndicatorLayout.visibility = visibility
        levelIndicatorText.visibility = visibility
    }

    /**
     * The canvas decides whether the tilt is in its range. In range, a pitch-based angle is shown
     * in the circle; otherwise a roll-based angle is shown next to a 0-degree reference line.
     */
    override fun onRotationChanged(azimuth: Float, pitch: Float, roll: Float) {
        levelCanvas.setTilt(pitch, roll)
        if (levelCanvas.isInRange) {
            // In range, the angle is shown relative to vertical. Example: pitch = -87.4 gives
            // floor(2.6) = 2 degrees.
            displayedAngle = floor(pitch + 90f).toInt()
            levelReferenceLine.visibility = View.GONE
            levelReferenceAngle.visibility = View.GONE
            levelCurrentAngle.visibility = View.GONE
            circleCurrentAngle.visibility = View.VISIBLE
            circleCurrentAngle.text =
                getString(R.string.degrees_positive, displayedAngle)
        } else {
            // Folds the floored roll into a small signed angle. For example 300 gives -60, 200
            // gives 270 - 200 = 70, 120 gives -60, and -100 gives 80.
            displayedAngle = floor(roll).toInt()
            if (displayedAngle > 270) {
                displayedAngle -= 360
            } else if (displayedAngle > 180) {
                displayedAngle = 270 - displayedAngle
            } else if (displayedAngle > 90) {
                displayedAngle -= 180
            } else if (displayedAngle < -90) {
                displayedAngle += 180
            }
            circleCurrentAngle.visibility = View.GONE
            levelReferenceLine.visibility = View.VISIBLE
            levelReferenceAngle.visibility = View.VISIBLE
            levelCurrentAngle.visibility = View.VISIBLE
            levelReferenceAngle.text = getString(R.string.degrees_positive, 0)
            levelCurrentAngle.text =
                getString(R.string.degrees_positive, displayedAngle)
        }
    }

    /**
     * Non-cancelable, so the user must choose. OK switches to the new shape and clears every
     * reading. Cancel re-checks the previous button.
     */
    private fun showClearDialog(buttonId: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.app_icon)
        builder.setTitle(R.string.app_name)
        builder.setMessage(R.string.clear_previous_measurements)
        builder.setPositiveButton(
            android.R.string.ok,
            DialogInterface.OnClickListener { dialog, which ->
                checkedMeasurementId = buttonId
                selectMeasurementType(buttonId)
                pendingMeasurement.clearChildren()
                readingsAdapter.clear()
                measurementCount = 0
                laserButton.isEnabled = true
                enableRadioGroup(false)
                updateReadingsGroup.clearCheck()
                updateLiveReading()
                updateReadings()
                measurementComplete = false
            })
        builder.setNegativeButton(
            android.R.string.cancel,
            DialogInterface.OnClickListener { dialog, which ->
                measurementGroup.setOnCheckedChangeListener(null)
                measurementGroup.check(checkedMeasurementId)
                measurementGroup.setOnCheckedChangeListener(this@LDMActivity)
                // On cancel, the canvas is cleared only if the last shape was already complete.
                if (isMeasurementComplete()) {
                    measurementCanvas.clearShape()
                }
            })
        builder.setCancelable(false)
        builder.create().show()
    }

    /**
     * Each branch starts a fresh Measurement, sets the number of readings, restarts at part 0 and
     * makes the canvas show the whole shape. An id outside the four buttons leaves everything
     * unchanged.
     */
    private fun selectMeasurementType(buttonId: Int) {
        when (buttonId) {
            R.id.distance_measures_cube -> {
                val shape: Measurement.ShapeType = ShapeType.CUBE
                currentMeasurement = Measurement(shape)
                measurementTotal = 3
                measurementIndex = 0
                measurementCanvas.hiddenSide = 0
                measurementCanvas.shape = shape
            }
            R.id.distance_measures_line -> {
                val shape: Measurement.ShapeType = ShapeType.LINE
                currentMeasurement = Measurement(shape)
                measurementTotal = 1
                measurementIndex = 0
                measurementCanvas.hiddenSide = 0
                measurementCanvas.shape = shape
            }
            R.id.distance_measures_square -> {
                val shape: Measurement.ShapeType = ShapeType.SQUARE
                currentMeasurement = Measurement(shape)
                measurementTotal = 2
                measurementIndex = 0
                measurementCanvas.hiddenSide = 0
                measurementCanvas.shape = shape
            }
            R.id.distance_measures_triangle -> {
                val shape: Measurement.ShapeType = ShapeType.TRIANGLE
                currentMeasurement = Measurement(shape)
                measurementTotal = 2
                measurementIndex = 0
                measurementCanvas.hiddenSide = 0
                measurementCanvas.shape = shape
            }
        }
    }

    /**
     * Saves a history record for the captured photo.
     */
    fun saveMeasurementRecord(picturePath: String) {
        // Writes one row to the "Distance" table. The value and the units name come from the
        // newest list item; with an empty list the value is 0 and the canvas shape name is used.
        val record = ContentValues()
        record.put("projectId", projectId)
        record.put("path", picturePath)
        record.put("timestamp", System.currentTimeMillis())
        record.put(
            "value",
            if (readingsAdapter.count == 0) 0f else readingsAdapter.getItem(0)?.value ?: 0f
        )
        record.put(
            "units",
            if (readingsAdapter.count == 0) measurementCanvas.shape.name else readingsAdapter.getItem(
                0
            )?.type?.name
        )
        mDBAdapter.insert("Distance", record, null)
    }

    /**
     * Records currentDistance as the part at measurementIndex. It is called only from the shutter
     * while the laser is on and the distance is nonzero.
     */
    private fun takeMeasurement() {
        currentMeasurement.setValue(currentDistance.toFloat())
        when (currentMeasurement.type) {
            ShapeType.CUBE -> currentMeasurement.setLabel(cubeParts[measurementIndex])
            ShapeType.LINE -> {
                currentMeasurement.setLabel(lineParts[measurementIndex])
                // Line readings are marked fixed, which keeps rebuildMeasurement from gathering
                // them into a shape.
                currentMeasurement.setFixed(true)
            }
            ShapeType.SQUARE -> currentMeasurement.setLabel(squareParts[measurementIndex])
            ShapeType.TRIANGLE -> currentMeasurement.setLabel(triangleParts[measurementIndex])
            else -> {
            }
        }

        // The reading joins the pending shape and is also inserted at the top of the list, so it
        // shows at once.
        pendingMeasurement.setSelected(false)
        pendingMeasurement.setType(currentMeasurement.type)
        pendingMeasurement.addChild(currentMeasurement)
        readingsAdapter.insert(currentMeasurement, 0)
        readingsAdapter.notifyDataSetChanged()
        measurementIndex++

        if (measurementIndex == measurementTotal) {
            measurementCanvas.clearShape()
            measurementComplete = true
            laserButton.isEnabled = false
            val count = readingsAdapter.count

            if (currentMeasurement.type == ShapeType.LINE) {
                laserButton.isEnabled = true
                // A line is committed as a two-reading sum or difference only when plus or minus
                // is checked and at least two readings exist.
                if (updateReadingsGroup.checkedRadioButtonId != View.NO_ID && count > 1) {
                    commitPendingMeasurement()
                }
            }
            enableRadioGroup(true)
            measurementIndex = 0
            // measurementComplete is already true here, so the laser-off branch of onClick clears
            // the plus/minus check and refreshes the totals.
            laserButton.performClick()
            measurementCount++
            updateReadings()

            if (currentMeasurement.type != ShapeType.LINE) {
                // Once two or more items are selected, the laser stays disabled, because no
                // further shape can be combined.
                if (readingsAdapter.countSelected() >= 2) {
                    laserButton.isEnabled = false
                }
            }
        } else {
            // More parts remain, so the instruction for the next part is shown.
            measurementComplete = false
            updateLiveReading()
        }
        currentDistance = 0.0
        // The canvas hides the side that is measured next, for example side 1 after the first
        // square reading.
        measurementCanvas.hiddenSide = measurementIndex
        // A new object is created so the stored reading is not changed by the next measurement.
        currentMeasurement = Measurement(currentMeasurement.type)
        // Only the latest line readings are kept in the list.
        if (currentMeasurement.type == ShapeType.LINE) {
            // Above four line readings, the oldest one (the last index) is dropped; for example, a
            // fifth reading removes index 4.
            if (readingsAdapter.count > 4) {
                readingsAdapter.removeMeasurement(readingsAdapter.count - 1)
                readingsAdapter.notifyDataSetChanged()
                readingsList.invalidateViews()
            }
        }
    }

    private fun setShutterLabel(capture: Boolean) {
        if (capture) {
            shutterButton.text = getString(R.string.capture_caps)
        } else {
            shutterButton.text = getString(R.string.measurement_caps)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun registerListeners() {
        menu.setOnClickListener(this)
        shutterButton.setOnClickListener(this)
        settingsButton.setOnClickListener(this)
        notesButton.setOnClickListener(this)
        historyButton.setOnClickListener(this)
        laserButton.setOnClickListener(this)
        slideOutAnimation.setAnimationListener(this)
        cameraToggle.setOnClickListener(this)
        historyZoomInAnimation.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            // After the zoom-in ends, the zoom-out animation is assigned to the history button.
            override fun onAnimationEnd(animation: Animation) {
                historyButton.animation =
                    AnimationUtils.loadAnimation(this@LDMActivity, R.anim.zoom_out)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        capturePreview.setOnTouchListener(object : SwipeTouchListener(this) {
            // Swipe down discards the photo and its screenshot, then slides the thumbnail away;
            // the slide-down listener re-enables the shutter.
            override fun onSwipeDown() {
                capturePreview.isEnabled = false
                super.onSwipeDown()
                File(pictureCallback.savedPath).delete()
                File(AppUtilities.toScreenshotPath(pictureCallback.savedPath)).delete()
                capturePreview.startAnimation(slideDownAnimation)
            }

            override fun onSwipeLeft(view: View) {
                super.onSwipeLeft(view)
                capturePreview.isEnabled = false
                capturePreview.startAnimation(
                    AppUtilities.createMoveAnimation(
                        capturePreview, historyButton, animationListener
                    )
                )
                // The history row is saved before the measurement type is reselected, so it still
                // describes the current readings.
                saveMeasurementRecord(pictureCallback.savedPath)
                // Reselecting the checked type resets measurementIndex and currentMeasurement for
                // the next shape.
                selectMeasurementType(measurementGroup.checkedRadioButtonId)
                // Offers to draw on the photo only when readings exist, and either nothing is
                // selected or the pending shape is a line, and the pending shape is not a reversed
                // triangle. Otherwise the photo is finalized at once through openCapture.
                if (readingsAdapter.count != 0
                    && (!readingsAdapter.hasSelected() || pendingMeasurement.type == ShapeType.LINE)
                    && (pendingMeasurement.type != ShapeType.TRIANGLE || !pendingMeasurement.isReversed)
                ) {
                    // Keeps onPause from stopping the sensor and camera while the dialog is on
                    // top; onActivityResult clears the flag.
                    setExternalActivityPending(true)
                    val intent = Intent(this@LDMActivity, DialogActivity::class.java)
                    intent.putExtra(
                        "message", getString(R.string.draw_measurement_on_photo)
                    )
                    startActivityForResult(intent, 0)
                } else {
                    openCapture(this@LDMActivity, pictureCallback.savedPath)
                }
            }
        })
        slideDownAnimation.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                shutterButton.isEnabled = true
                capturePreview.isEnabled = true
                capturePreview.visibility =View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    fun isMeasuring(): Boolean {
        return measuring
    }

    fun isMeasurementComplete(): Boolean {
        return measurementComplete
    }

    fun setExternalActivityPending(pending: Boolean) {
        externalActivityPending = pending
    }

    /** Restores the control visibility saved before the photo was taken. */
    protected fun restoreVisibilityState() {
        blankView.visibility = visibilityStates[0]
        menu.visibility = visibilityStates[1]
        historyButton.visibility = visibilityStates[2]
        notesButton.visibility = visibilityStates[3]
        shutterLayout.visibility = visibilityStates[4]
        capturePreview.visibility = visibilityStates[5]
        batteryView?.visibility = visibilityStates[6]
        settingsButton.visibility = visibilityStates[7]
        levelIndicatorLayout.visibility = visibilityStates[8]
        levelIndicatorText.visibility = visibilityStates[9]
    }

    fun setMeasurementCount(measurementCount: Int) {
        this.measurementCount = measurementCount
    }

    fun setMeasurementComplete(measurementComplete: Boolean) {
        this.measurementComplete = measurementComplete
    }

    fun setReadingSaved(savedToPhotoAlbum: Boolean) {}

    override fun onDataReceived(headsetScanData: DeviceData) {
        // An identify message from an LDM stops capture and shows the laser warning. No reading is
        // processed for that message.
        if (headsetScanData.audioType == ScanMode.IDENTIFY && headsetScanData.deviceType == ToolType.LDM) {
            stopCapture()
            AppUtilities.openLaserWarning(this, ToolType.LDM)
            return
        }
        if (headsetScanData.audioType == ScanMode.READ) {
            runOnUiThread {
                // Readings that arrive while the laser is off are dropped.
                if (!isMeasuring()) {
                    return@runOnUiThread
                }
                // The raw value is divided by 1000 to get meters and passed through the "###.##"
                // format, so currentDistance holds the formatted value. For example, raw 12340
                // becomes 12.34.
                val decimalFormat =
                    AppUtilities.createDecimalFormat("###.##")
                val formattedDistance =
                    decimalFormat.format((ProtocolDecoder.parseRawValue(headsetScanData.bitPattern) / 1000.0f).toDouble())
                currentDistance = formattedDistance.toDouble()
                val distanceValue = toDisplayUnits(currentDistance.toFloat())
                showDistance(distanceValue)
                setReadingSaved(true)
                updateBatteryIcon(batteryView, averageBatteryLevel())
            }
        } else {
            stopCapture()
            // Any other message type means the wrong hardware. The inherited active flag is set
            // first, so the mismatch message appears only while it was unset.
            if (!active) {
                active = true
                showMessageRes(R.string.hardware_mismatch)
            }
        }
    }

    /** Returns a current distance in the display units. */
    private fun toDisplayUnits(value: Float): Float {
        // Converts meters to feet when the adapter is in imperial mode; in metric mode the value
        // is returned unchanged.
        return if (!readingsAdapter.metric) {
            AppUtilities.metersToFeet(value.toDouble()).toFloat()
        } else value
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Result of the draw-on-photo dialog.
                0 -> {
                    // Request 0 comes from the draw-on-photo dialog. The "isDelete" extra set to
                    // true opens the drawing screen; anything else finalizes the photo as it is.
                    val extras = data?.extras
                    if (data != null && extras != null && extras.getBoolean("isDelete")) {
                        val intent = Intent(this, LDMDrawingActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("project_name", textView.text.toString())
                        bundle.putString("path", pictureCallback.savedPath)
                        val measurement = Measurement(currentMeasurement.type)

                        val child = Measurement(currentMeasurement.type)
                        // A line sends the newest item, measured in metric if it is composite. A
                        // triangle sends the pending shape's metric total. Other shapes send every
                        // list item as a child.
                        if (pendingMeasurement.type == ShapeType.LINE) {
                            val measurementItem: Measurement? = readingsAdapter.getItem(0)
                            if (measurementItem != null) {
                                child.value =
                                    if (measurementItem.childCount() > 0) measurementItem.measure(true) else measurementItem.value
                                measurement.addChild(child)
                                bundle.putSerializable("value", measurement)
                            }
                        } else if (pendingMeasurement.type == ShapeType.TRIANGLE) {
                            child.value = pendingMeasurement.measure(true)
                            measurement.addChild(child)
                            bundle.putSerializable("value", measurement)
                        } else {
                            for (i in 0 until readingsAdapter.count) {
                                measurement.addChild(readingsAdapter.getItem(i))
                            }
                            bundle.putSerializable("value", measurement)
                        }
                        intent.putExtras(bundle)
                        startActivity(intent)
                    } else {
                        openCapture(this, pictureCallback.savedPath)
                    }
                }
                // Result of the settings screen.
                9765 -> {
                    val extras = data?.extras
                    if (data != null && extras != null && extras.getBoolean("restartActivity", false)) {
                        // The activity restarts itself with its own launch intent so changed
                        // settings take effect, and the old instance closes.
                        startActivity(intent)
                        finish()
                    }
                }
            }
        }
        // Cleared on every result, OK or not, so the next onPause can release the sensor and
        // camera again.
        externalActivityPending = false
    }

    override fun onAnimationEnd(animation: Animation) {
        if (skipHistoryAnimation) {
            skipHistoryAnimation = false
        } else {
            // Plays the history zoom after the slide-out, unless skipHistoryAnimation asked to
            // skip it once.
            historyButton.startAnimation(historyZoomInAnimation)
        }
    }

    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationStart(animation: Animation) {}
    /**
     * Handles both radio groups: the plus/minus group and the measurement type group.
     */
    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        if (radioGroup.id == R.id.rg_update_readings) {
            // The clearCheck callback, which comes with no checked button, falls through here and
            // changes nothing.
            if (radioGroup.checkedRadioButtonId == R.id.distance_measures_plus || radioGroup.checkedRadioButtonId == R.id.distance_measures_minus) {
                plusSelected = radioGroup.checkedRadioButtonId == R.id.distance_measures_plus
                rebuildMeasurement(currentMeasurement.type)

                // A shape with two or more selected items cannot take another operand, so the
                // check is undone; enableRadioGroup(false) runs first so clearCheck does not come
                // back here.
                if (currentMeasurement.type != ShapeType.LINE) {
                    if (readingsAdapter.countSelected() >= 2) {
                        enableRadioGroup(false)
                        updateReadingsGroup.clearCheck()
                        return
                    }
                }

                laserButton.isEnabled = true

                if (currentMeasurement.type == ShapeType.LINE) {
                    laserButton.isEnabled = true
                    return
                }
                // For shapes, the pending parts are committed as one selected item, and the
                // display resets to a zero distance.
                commitPendingMeasurement()
                showDistance(0f)
            }
        } else {
            // With no readings, the shape can change without asking; otherwise the clear dialog
            // confirms first.
            if (readingsAdapter.count == 0) {
                checkedMeasurementId = checkedId
                selectMeasurementType(checkedId)
                updateLiveReading()
                return
            }
            if (checkedMeasurementId == checkedId) {
                return
            }
            showClearDialog(checkedId)
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            // With the laser on, the shutter takes a reading. With the laser off, it captures a
            // photo, but only if the readings can be shown.
            R.id.camera_shutter -> if (laserButton.isSelected) {
                if (currentDistance == 0.0) {
                    showMessage(getString(R.string.reading_not_available))
                    return
                }
                takeMeasurement()
            } else {
                if (readingsAdapter.count == 0) {
                    showMessage(getString(R.string.insufficient_readings))
                    return
                } else if (currentMeasurement.type == ShapeType.LINE) {
                    val buttonId =
                        updateReadingsGroup.checkedRadioButtonId
                    if (buttonId != View.NO_ID) {
                        showMessage(getString(R.string.insufficient_readings))
                        return
                    }
                }
                // A shape needs either a selected item or a valid pending shape. Capture is also
                // refused while plus/minus is checked and something is already selected.
                if (currentMeasurement.type != ShapeType.LINE && readingsAdapter.countSelected() == 0 && !pendingMeasurement.isValid) {
                    showMessage(getString(R.string.insufficient_readings))
                    return
                } else if (currentMeasurement.type != ShapeType.LINE) {
                    val buttonId =
                        updateReadingsGroup.checkedRadioButtonId
                    if (buttonId != View.NO_ID) {
                        if (readingsAdapter.countSelected() != 0) {
                            showMessage(getString(R.string.insufficient_readings))
                            return
                        }
                    }
                }
                // Cleared so the saver can fill in the path the camera writes to.
                pictureCallback.savedPath = ""
                if (cameraToggle.isSelected) {
                    cameraPreview.takePicture(pictureCallback)
                } else {
                    val timeStamp = "" + System.currentTimeMillis()
                    pictureCallback.savedPath = AppUtilities.getAppDir(this).absolutePath + File.separator + timeStamp + ".jpeg"
                    cameraCallback.onPhotoSaved(pictureCallback.savedPath)
                }
                // The shutter stays disabled until a thumbnail animation listener re-enables it.
                shutterButton.isEnabled = false
            }
            R.id.iv_notes -> {
                val intent = Intent(this, NotesActivity::class.java)
                intent.putExtra("project_name", projectName)
                intent.putExtra("projectId", projectId)
                startActivity(intent)
            }
            R.id.iv_history -> {
                val bundle = Bundle()
                bundle.putInt("KEY_HISTORY", 7)
                bundle.putInt("PROJECTNAME", projectId)
                startActivity(ToolHistoryActivity::class.java,bundle)
            }
            // The toggle flips only after the camera permission request calls back. The blank view
            // is shown exactly while the preview is off.
            R.id.camera_toggle -> PermissionHelper.requestPermission(this, PermissionType.CAMERA) {
                val enable = !view.isSelected
                view.isSelected = enable
                cameraPreview.setPreviewEnabled(enable)
                ImageViewUtils.HELPER.setVisible(blankView, !enable)
            }
            R.id.settings -> {
                val intent = Intent(this@LDMActivity, LDMSettingsActivity::class.java)
                startActivityForResult(intent, 9765)
            }
            R.id.meterial -> {
                val materialIntent = Intent(this, MaterialActivity::class.java)
                startActivity(materialIntent)
            }
            R.id.laser_pointer_menu,
            R.id.distance_menu -> {
                finish()
            }
            R.id.distance_measures_trash -> {
                resetMeasurements()
            }
            R.id.graph -> {
                showToast(R.string.screen_under_development)
            }
            R.id.laser -> {
                // view.isSelected still holds the old state here; it is flipped at the end, so
                // this branch turns the laser off.
                if (view.isSelected) {
                    measuring = false
                    setShutterLabel(true)
                    stopCapture()
                    // After a completed measurement, turning the laser off clears plus/minus and
                    // recomputes the totals.
                    if (measurementComplete) {
                        updateReadingsGroup.clearCheck()
                        updateReadings()
                    }
                    // A completed, invalid shape leaves plus/minus enabled and the laser disabled
                    // until an operation is chosen.
                    if (measurementComplete && pendingMeasurement.type != ShapeType.LINE && !pendingMeasurement.isValid) {
                        enableRadioGroup(true)
                        laserButton.isEnabled = false
                    }
                    bmReadingTag.setText(R.string.tap_laser_button_to_measure)
                } else {
                    // The laser can be turned on only when the attached device type is an LDM.
                    if (deviceType != ToolType.LDM) {
                        showMessageRes(R.string.plug_in_ldm_device)
                        return
                    } else if (currentMeasurement.type != ShapeType.LINE && measurementComplete) {
                        pendingMeasurement.clearChildren()
                    }
                    measurementCanvas.setShape(currentMeasurement.type)
                    measuring = true
                    enableRadioGroup(false)
                    shutterButton.isEnabled = true
                    setShutterLabel(false)
                    // Plays an audio cue when measuring starts.
                    playAudioResource(R.raw.x_100ms_audiofile)
                    updateLiveReading()
                    if (AppSettings.getModeLDM(this@LDMActivity) == AppSettings.OperatingMode.BASIC) {
                        bmReadingTag.text = getString(R.string.calculating)
                    }
                }
                view.isSelected = !view.isSelected
            }
            else -> {
            }
        }
    }

    /** Creates the activity. */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The part and instruction arrays are loaded before initViews, because the handlers that
        // read them can run as soon as listeners exist.
        super.onCreate(savedInstanceState)

        lineParts = resources.getStringArray(R.array.line_parts)
        squareParts = resources.getStringArray(R.array.square_parts)
        cubeParts = resources.getStringArray(R.array.cube_parts)
        triangleParts = resources.getStringArray(R.array.triangle_parts)
        lineReadings = resources.getStringArray(R.array.ldm_distance_instruction)
        squareReadings = resources.getStringArray(R.array.ldm_square_instruction)
        cubeReadings = resources.getStringArray(R.array.ldm_cube_instruction)
        triangleReadings = resources.getStringArray(R.array.ldm_triangle_input_instruction)
        // requestWindowFeature has to come before setContentView, which Android requires for
        // window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_distance)
        initProjectView()

        val sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        rotationSensor = RotationSensor(sensorManager, windowManager)
        slideOutAnimation = AnimationUtils
            .loadAnimation(this, R.anim.anim_slide_out_right)
        historyZoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoomin)
        // The saver is created before initViews and registerListeners, because the shutter and the
        // swipe handlers read its savedPath.
        pictureCallback = PictureSaver(this, cameraCallback)
        initViews()
        registerListeners()
    }

    override fun onPause() {
        super.onPause()
        // The sensor and camera are released on pause, except while the draw-on-photo dialog is in
        // front.
        if (!externalActivityPending) {
            rotationSensor.stopListening()
            cameraPreview.releaseCamera()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Resets the laser button's selected state and label directly, without running its onClick
        // branch.
        if (laserButton.isSelected) {
            setShutterLabel(true)
            laserButton.isSelected = false
        }
    }

    /**
     * Resumes the activity.
     */
    @SuppressLint("NewApi")
    override fun onResume() {
        super.onResume()
        // Starts the sensor on every resume; basic mode below stops it again.
        rotationSensor.startListening(this)
        cameraPreview.invalidate()
        updateReadings()
        if (AppSettings.getModeLDM(this) == AppSettings.OperatingMode.BASIC) {
            // The inherited isBasicModeApplied flag makes the layout changes below happen only
            // once.
            if (!isBasicModeApplied) {
                isBasicModeApplied = true
                // Basic mode: hide the advanced controls and rearrange the remaining ones.
                viewSwitcher.visibility =View.GONE
                notesButton.visibility =View.GONE
                historyButton.visibility =View.GONE
                levelIndicatorLayout.visibility =View.GONE
                levelIndicatorText.visibility =View.GONE
                findViewById<View>(R.id.radio_group).visibility =View.GONE
                currentReadingView.visibility =View.GONE
                shutterButton.visibility =View.GONE
                cameraToggle.visibility =View.GONE
                // Centers the laser button's parent vertically and removes its bottom alignment,
                // since most other controls are hidden in this mode.
                val relLayout = laserButton.parent as RelativeLayout
                val relLayoutParams = relLayout
                    .layoutParams as RelativeLayout.LayoutParams
                relLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
                relLayout.layoutParams = relLayoutParams
                val btnLayoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                laserButton.layoutParams = btnLayoutParams
                laserButton.setImageResource(R.drawable.laser_on_off_green)
                // Basic mode has no level indicator or preview, so the sensor and camera just
                // started are released.
                rotationSensor.stopListening()
                cameraPreview.releaseCamera()
                val vallalorIconView = findViewById<View>(R.id.iv_vallalor_icon)
                val vallalorIconViewParams = vallalorIconView.layoutParams as RelativeLayout.LayoutParams
                vallalorIconViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
                vallalorIconViewParams.addRule(RelativeLayout.END_OF, R.id.distance_menu)
                vallalorIconView.layoutParams = vallalorIconViewParams

                // Anchors the battery view to the bottom and removes its BELOW rule.
                val batteryLevelViewParams = batteryView?.layoutParams as RelativeLayout.LayoutParams
                batteryLevelViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                batteryLevelViewParams.addRule(RelativeLayout.BELOW, 0)
                batteryView?.layoutParams = batteryLevelViewParams
                val bmLayout = findViewById<View>(R.id.bm_layout)
                bmLayout.visibility =View.VISIBLE
            }
        } else {
            // In normal mode, the project name switcher is hidden or shown according to the LDM
            // setting.
            viewSwitcher.visibility =if (AppSettings.isHideProjectNameLDM(this)) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun onHeadsetAttached() {
        super.onHeadsetAttached()
        // Refreshes the instruction when a device is plugged in.
        updateLiveReading()
    }

    override fun onHeadsetDetached() {
        super.onHeadsetDetached()
        // Unplugging the device while the laser is on runs the laser-off branch, so measuring
        // stops.
        if (laserButton.isSelected) laserButton.performClick()
    }

    /**
     * These part labels are shared by all instances. onCreate reloads them, and they are indexed
     * by measurementIndex in takeMeasurement and with fixed indices in getPartLabel.
     */
    companion object {
        /** Arrays of labels for multi-step measurements. */
        @JvmField
        var lineParts: Array<String> = arrayOf()
        @JvmField
        var squareParts: Array<String> = arrayOf()
        @JvmField
        var cubeParts: Array<String> = arrayOf()
        @JvmField
        var triangleParts: Array<String> = arrayOf()

        /**
         * Replaces every ".jpeg" in the path, for example "/a/1700.jpeg" becomes
         * "/a/1700-noresult.png". A path without ".jpeg" comes back unchanged.
         */
        fun buildNoResultPath(path: String): String {
            return path.replace(".jpeg", "-noresult.png")
        }

        /**
         * Finalizes a kept photo: it is copied to the gallery when the LDM setting asks for it,
         * and then the screenshot without readings is deleted.
         */
        fun openCapture(context: Context, path: String) {
            // Save to gallery.
            if (AppSettings.isSaveToPhotoAlbumLDM(context)) {
                AppUtilities.saveImageToGallery(context, path)
            }

            // Delete the image without result.
            File(buildNoResultPath(path)).delete()
        }
    }
}
