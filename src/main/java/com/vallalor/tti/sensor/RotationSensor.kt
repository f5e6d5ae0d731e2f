/*
 * Turns rotation-vector sensor readings into azimuth, pitch and roll in approximate degrees and
 * reports them to one RotationListener on the main thread. startListening stores the listener,
 * creates the Job that scopes all coroutines and registers for events at the fastest rate.
 * stopListening cancels that Job, unregisters and clears the listener. Each accepted event is
 * copied and handed to a background coroutine, which builds a matrix with fromRotationVector,
 * remaps it for the display rotation, extracts the angles and reports only when one of them moved
 * past the threshold.
 */
package com.vallalor.tti.sensor

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RotationSensor(private val sensorManager: SensorManager,
                     private val windowManager: WindowManager) : SensorEventListener, CoroutineScope {
    companion object HELPER {
        private val TAG = RotationSensor::class.java.simpleName

        /**
         * Fills R with the rotation matrix of the quaternion (x, y, z, w) from rotationVector.
         * Nine elements give a row-major 3x3 matrix, 16 give a 4x4 one with zero translation and
         * R[15] = 1, and any other size leaves R untouched. When the length isn't 4, w comes from
         * the unit-length rule and is clamped to 0 if it would be negative. For example, x = y =
         * 0, z = 0.6 gives w = 0.8, R[0] = R[4] = 0.28, R[1] = -0.96, R[3] = 0.96 and R[8] = 1.
         */
        fun fromRotationVector(R: FloatArray, rotationVector: FloatArray) {
            var w: Float
            val x = rotationVector[0]
            val y = rotationVector[1]
            val z = rotationVector[2]
            if (rotationVector.size == 4) {
                w = rotationVector[3]
            } else {
                w = 1 - x * x - y * y - z * z
                w = if (w > 0) Math.sqrt(w.toDouble()).toFloat() else 0f
            }

            val x2 = 2f * x
            val xx = x * x2
            val y2 = 2f * y
            val yy = y * y2
            val z2 = 2f * z
            val zz = z * z2
            val xy = x * y2
            val zw = z * 2f * w
            val xz = x * z2
            val yw = y * 2f * w
            val yz = y * z2
            val xw = x * 2f * w
            if (R.size == 9) {
                R[0] = 1f - yy - zz
                R[1] = xy - zw
                R[2] = xz + yw
                R[3] = xy + zw
                R[4] = 1f - xx - zz
                R[5] = yz - xw
                R[6] = xz - yw
                R[7] = yz + xw
                R[8] = 1f - xx - yy
            } else if (R.size == 16) {
                R[0] = 1f - yy - zz
                R[1] = xy - zw
                R[2] = xz + yw
                R[3] = 0f
                R[4] = xy + zw
                R[5] = 1f - xx - zz
                R[6] = yz - xw
                R[7] = 0f
                R[8] = xz - yw
                R[9] = yz + xw
                R[10] = 1f - xx - yy
                R[11] = 0f
                R[14] = 0f
                R[13] = R[14]
                R[12] = R[13]
                R[15] = 1f
            }
        }
    }

    private val rotationSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private var listener: RotationListener? = null
    /**
     * Starts at 0, the value of SENSOR_STATUS_UNRELIABLE, so onSensorChanged drops events until
     * another status is reported.
     */
    private var accuracy: Int = 0
    /**
     * Last reported angles in approximate degrees, written only inside the synchronized block of
     * updateRotation; they start at 0, so the first reading more than the threshold from zero on
     * any axis is reported.
     */
    var pitch: Float = 0f
        set(value) {
            field = value
        }
    var roll: Float = 0f
        set(value) {
            field = value
        }
    var azimuth: Float = 0f
        set(value) {
            field = value
        }
    /**
     * A stored pitch of 10.0 and a new 10.15 differ by 0.15, which is not enough on its own to
     * report.
     */
    private val threshold = 0.2f
    private lateinit var job: Job
    /**
     * Every coroutine launched here, including the nested main-thread reports, is a child of job,
     * so cancelling it in stopListening also cancels queued work.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    private fun isDifferent(value1: Float, value2: Float) =
            Math.abs(value1 - value2) > threshold

    private fun updateRotation(rotationVector: FloatArray) {
        if (listener != null) {
            launch {
                val rotationMatrix = FloatArray(9)
                fromRotationVector(rotationMatrix, rotationVector)
                val screenRotation = windowManager.defaultDisplay.rotation
                var x: Int
                var y: Int
                // Each display rotation picks the device axes that become the matrix's x and y
                // axes, so the angles follow the screen as currently turned; an unknown value
                // falls back to the ROTATION_0 pair.
                when (screenRotation) {
                    Surface.ROTATION_0 -> {
                        x = SensorManager.AXIS_X
                        y = SensorManager.AXIS_Z
                    }
                    Surface.ROTATION_90 -> {
                        x = SensorManager.AXIS_Z
                        y = SensorManager.AXIS_MINUS_X
                    }
                    Surface.ROTATION_180 -> {
                        x = SensorManager.AXIS_MINUS_X
                        y = SensorManager.AXIS_MINUS_Z
                    }
                    Surface.ROTATION_270 -> {
                        x = SensorManager.AXIS_MINUS_Z
                        y = SensorManager.AXIS_X
                    }
                    else -> {
                        x = SensorManager.AXIS_X
                        y = SensorManager.AXIS_Z
                    }
                }
                val adjustedMatrix = FloatArray(9)
                SensorManager.remapCoordinateSystem(rotationMatrix, x, y, adjustedMatrix)

                val orientation = FloatArray(3)
                SensorManager.getOrientation(adjustedMatrix, orientation)

                // Radians to approximate degrees, with the sign inverted
                val azimuth = orientation[0] * -57
                // For example, 0.5 rad of pitch becomes -28.5.
                val pitch = orientation[1] * -57
                val roll = orientation[2] * -57

                // All three stored angles are updated together once any one passes the threshold,
                // so later comparisons always use the last values that were reported; one event's
                // coroutine at a time compares, stores and queues its report, so reports keep that
                // order.
                synchronized(this@RotationSensor) {
                    if (isDifferent(pitch, this@RotationSensor.pitch) ||
                            isDifferent(roll, this@RotationSensor.roll) ||
                            isDifferent(azimuth, this@RotationSensor.azimuth)) {
                        this@RotationSensor.pitch = pitch
                        this@RotationSensor.roll = roll
                        this@RotationSensor.azimuth = azimuth

                        // The listener is called on the main thread and read again there because
                        // stopListening may have cleared it in the meantime.
                        launch(Dispatchers.Main) { listener?.onRotationChanged(azimuth, pitch, roll) }
                    }
                }
            }
        }
    }

    /**
     * Calling again with the same listener instance does nothing. Without a rotation vector sensor
     * the listener is stored but nothing is registered, so it gets no callbacks. job is set before
     * registering because coroutineContext reads it as soon as an event reaches updateRotation.
     */
    fun startListening(listener: RotationListener) {
        if (this.listener === listener) {
            return
        }
        this.listener = listener
        if (rotationSensor == null) {
            return
        }
        job = Job()
        sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST)
    }

    fun stopListening() {
        // job is unset when startListening was never called or found no sensor.
        if (::job.isInitialized) {
            job.cancel()
        }
        sensorManager.unregisterListener(this)
        listener = null
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (this.accuracy != accuracy) {
            this.accuracy = accuracy
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (listener == null) {
            return
        }
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            // Sensor data unreliable
            return
        }

        if (event.sensor == rotationSensor) {
            // The framework reuses the event and its values array for the next reading, so the
            // coroutine gets a copy.
            updateRotation(event.values.clone())
        }
    }

    interface RotationListener {
        fun onRotationChanged(azimuth: Float, pitch: Float, roll: Float)
    }
}
