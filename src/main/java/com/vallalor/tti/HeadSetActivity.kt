/*
 * Base activity that identifies and reads a tool plugged into the wired headset jack by sound. A
 * plug broadcast leads, after recording permission, to a wait dialog and a looping identify tone;
 * the player's prepared listener launches AudioConnection capture, whose buffers return through
 * onAudioData to parseData. parseData decodes a bit pattern and frequency, writes the tool type to
 * the shared DataBank and forwards DeviceData to the DataCallback. A countdown timer limits
 * identification, and retry or connect dialogs follow if the bank still has no device selected.
 * onCreate must run first because detector, audioManager and bank are set there; onResume and
 * onPause register and tear down the receiver, callbacks and capture.
 */
package com.vallalor.tti

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import app.account.api.ConfirmListener
import app.account.api.DialogHelper
import com.vallalor.tti.audio.AudioConnection
import com.vallalor.tti.audio.AudioConnection.AudioDataListener
import com.vallalor.tti.audio.DeviceData
import com.vallalor.tti.audio.ScanMode
import com.vallalor.tti.audio.ToolType
import com.vallalor.tti.audio.WaveformDecoder
import com.vallalor.tti.model.DataBank
import com.vallalor.tti.regiondata.CountryUtil
import com.vallalor.tti.settings.AppSettings
import com.vallalor.tti.tools.irthermometer.IRThermometerActivity
import com.vallalor.tti.tools.laserlevel.LaserLevelActivity
import com.vallalor.tti.tools.ldm.LDMActivity
import com.vallalor.tti.tools.moisture.MoistureActivity
import com.vallalor.tti.tools.stud.StudActivity
import com.vallalor.tti.utils.AppUtilities
import com.vallalor.tti.utils.PermissionHelper
import com.vallalor.tti.utils.PermissionType
import com.vallalor.tti.utils.ProtocolDecoder
import com.obrenia.phoneworks.R
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class HeadSetActivity : ProjectActivity(), AudioDataListener {

    /**
     * Holds at most four recent READ-mode battery statuses, newest at index 0, filled by
     * addBatteryLevel and averaged by averageBatteryLevel.
     */
    private val batteryLevels = mutableListOf<Int>()
    /**
     * Assigned in onCreate; deviceType, isBankReady and the headset handlers throw
     * UninitializedPropertyAccessException if used earlier.
     */
    lateinit var bank : DataBank
    @JvmField protected var active = false
    /**
     * Tracks only the non-cancelable wait dialog, so showWaitDialog can avoid stacking it and
     * dismissDialog can close it; DialogHelper dialogs are not tracked here.
     */
    private var dialog: AlertDialog? = null
    private var detector: AudioConnection? = null
    private var mediaPlayer: MediaPlayer? = null
    @JvmField protected var batteryView: ImageView? = null
    private var dataCallback: DataCallback? = null
    private var audioManager: AudioManager? = null
    private var listener: PlayerListener? = null
    /**
     * Set by the Retry button; on the next timeout an unidentified tool gets the connect-earphones
     * dialog instead of a second retry offer, and the flag is cleared.
     */
    private var retryPending = false
    private var playerJob: Job? = null
    /**
     * The coroutine running detector.connect(); stopRecording cancels it.
     */
    private var readJob: Job? = null
    /**
     * Reports the bank's tool only while a wired headset is on; otherwise it returns NONE and, if
     * no device is selected, also runs the detach path, which stops the player and recorder and
     * resets the bank.
     */
    val deviceType: ToolType get() {
        return if (isHeadsetPlugged()) {
            bank.deviceType
        } else {
            if (!isBankReady()) {
                onHeadsetStateChanged(this, false)
            }
            ToolType.NONE
        }
    }

    /**
     * Computed in onPause: true only when the activity is not finishing, the player was playing
     * and the scan mode was READ.
     */
    @JvmField protected  var  resumeReading = false

    interface PlayerListener {
        fun onStateChanged(state: ScanMode)
        fun onPlayerStopped()
    }

    interface DataCallback {
        fun onDataReceived(data: DeviceData)
    }

    companion object {

        /**
         * Loads the native libraries in this order when the companion is first initialized; a
         * missing library throws UnsatisfiedLinkError at that point.
         */
        init {
            System.loadLibrary("avutil")
            System.loadLibrary("avcodec")
            System.loadLibrary("avformat")
            System.loadLibrary("swresample")
            System.loadLibrary("swscale")
            System.loadLibrary("native-lib")
        }
        @SuppressLint("SimpleDateFormat")
        val timeFormat = SimpleDateFormat("HH:mm:ss.SSS")
    }

    /**
     * Fires when the tool was not identified in time
     */
    private val timer: CountDownTimer = object :
        CountDownTimer(AudioConnection.readTimeoutMs(), AudioConnection.readTimeoutMs()) {
        // The interval equals the total duration, so ticks do nothing and only onFinish matters.
        override fun onTick(leftTimeInMilliseconds: Long) {}
        override fun onFinish() {
            onTimerFinished()
        }
    }

    /**
     * Runs when the identify window ends: a tool still unselected stops capture and gets a dialog,
     * while a selected tool only clears the retry flag.
     */
    private fun onTimerFinished() {
        dismissDialog() // hide first
        if (!isBankReady()) {
            stopCapture()
            if (retryPending) {
                showConnectEarphonesDialog()
                retryPending = false
            } else {
                showRetryDialog()
            }
        } else {
            retryPending = false
        }
        // Runs whether or not identification succeeded.
        AppSettings.resetRecordingAudioSource(this)
    }

    private fun showRetryDialog() {
        DialogHelper.showConfirmDialog(
            this,
            getString(R.string.app_name),
            getString(R.string.unable_to_identify_the_hardware),
            getString(R.string.retry),
            getString(R.string.dialog_cancel),
            object : ConfirmListener {
                override fun onCancel() {
                    setRetryPending(false)
                    showConnectEarphonesDialog()
                }

                override fun onConfirm() {
                    setRetryPending(true)
                    // Retry replays the plug handling with the current jack state, so an unplugged
                    // jack takes the detach path instead of replaying the tone.
                    onHeadsetStateChanged(this@HeadSetActivity, isHeadsetPlugged())
                }
            }
        )
    }

    fun showConnectEarphonesDialog() {
        DialogHelper.showConfirmDialog(
            this,
            getString(R.string.try_connect_earphones),
            getString(R.string.click_on_earphones),
            getString(R.string.dialog_ok),
            null, null
        )
    }

    /**
     * Broadcast receiver for initialize device connection
     */
    private val headsetReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            // Missing extras or a missing "plugged" key count as unplugged.
            val isPlugged = extras?.getBoolean("plugged") ?: false
            onHeadsetStateChanged(context, isPlugged)
        }
    }

    private fun registerHeadsetReceiver() {
        val headsetFilter = IntentFilter()
        // Only this custom action is received; registration happens in onResume and unregistration
        // in onPause, keeping the two calls paired.
        headsetFilter.addAction("com.vallalor.tti.utils.HEADSET")
        registerReceiver(headsetReceiver, headsetFilter)
    }

    /**
     * Show wait dialog
     */
    private fun showWaitDialog() {
        // Keeps a second wait dialog from stacking on top of a visible one.
        if (dialog != null && dialog!!.isShowing) return
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.app_icon)
        builder.setTitle(R.string.app_name)
        // The user cannot close it; it goes away only through dismissDialog (timeout, detach,
        // pause or stopAll).
        builder.setCancelable(false)
        builder.setMessage(R.string.auto_detect_wait_msg)
        dialog = builder.show()
    }

    /**
     * initialize player with specified audio file
     * @param rawId local resource audio file id
     */
    private fun startPlayer(rawId: Int) {
        if (mediaPlayer != null) stopPlayer()
        // MediaPlayer.create returns null when creation fails; the null-safe calls below then do
        // nothing and no capture starts.
        mediaPlayer = MediaPlayer.create(applicationContext, rawId)
        mediaPlayer?.isLooping = true
        mediaPlayer?.setOnPreparedListener {
            // The three x_ resources select READ and any other resource selects IDENTIFY; for
            // example identify_audio gives IDENTIFY and starts the timeout, while
            // x_1100ms_audiofile gives READ with no timeout.
            bank.scanMode =
                if (rawId == R.raw.x_100ms_audiofile || rawId == R.raw.x_750ms_audiofile || rawId == R.raw.x_1100ms_audiofile) {
                    ScanMode.READ
                } else {
                    ScanMode.IDENTIFY
                }
            // Capture runs in lifecycleScope, so it ends with the activity's lifecycle or earlier
            // through stopRecording.
            readJob = lifecycleScope.launch {
                detector!!.connect()
            }
            mediaPlayer?.start()
            val message = "Player started at:" + timeFormat.format(Date())
            if (bank.scanMode == ScanMode.IDENTIFY) timer.start()
            listener?.onStateChanged(bank.scanMode)
        }
        mediaPlayer?.setOnCompletionListener {
            val message = "Player completed at:" + timeFormat.format(Date())
        }
    }

    /**
     * stops player
     */
    private fun stopPlayer() {
        try {
            // Stop and reset are called only while the player is playing; every player, playing
            // or idle, is then released.
            if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                mediaPlayer?.stop()
                mediaPlayer?.reset()
            }
            mediaPlayer?.release()
            listener?.onPlayerStopped()
            // Clearing the reference lets the next startPlayer create a fresh player and makes
            // isPlayerPlaying report false.
            playerJob?.cancel()
            mediaPlayer = null
        } catch (e: IllegalStateException) {
            val message = "Player Stop Exception: $e"
        }
    }

    /**
     * stops recorder
     */
    private fun stopRecording(force: Boolean = false) {
        // stopCapture passes false; only stopAll can pass true.
        detector?.stop(force)
        readJob?.cancel()
    }

    fun isBankReady(): Boolean {
        return bank.isDeviceSelected
    }

    /**
     * Plugged: after permission, the attach hook runs, and the identify tone plays at maximum
     * volume with the wait dialog only if no music is active. Unplugged: everything stops and the
     * bank returns to NONE and IDENTIFY.
     */
    protected fun onHeadsetStateChanged(context: Context, isPlugged: Boolean) {

        if (isPlugged) {
            PermissionHelper.requestPermission(this, PermissionType.RECORDING) {
                onHeadsetAttached()
                val mgr = getSystemService(AUDIO_SERVICE) as AudioManager
                if (!mgr.isMusicActive) {
                    AppUtilities.setVolume(this, AppUtilities.getMaxVolume(context))
                    showWaitDialog()
                    playAudioResource(R.raw.identify_audio)
                }
            }

        } else {
            dismissDialog()
            stopRecording()
            stopPlayer()
            active = false
            bank.deviceType = ToolType.NONE
            bank.scanMode = ScanMode.IDENTIFY
            // With the jack unplugged, updateBatteryIcon shows the red-cross icon rather than the
            // zero-level one.
            batteryView?.let { updateBatteryIcon(it, 0f) }
            onHeadsetDetached()
        }
    }

    fun dismissDialog() = dialog?.dismiss()

    fun isPlayerPlaying(): Boolean {
        return mediaPlayer?.isPlaying ?: false
    }

    /**
     * Called when data reads/parsed
     */
    private fun dispatchData(data: DeviceData) {
        val message = "DataCallback: $data"
        data.let {
            // Runs on parseData's worker thread, so the callback is called off the main thread;
            // after onPause dataCallback is null and the data is dropped.
            dataCallback?.onDataReceived(it)
        }
    }

    /**
     * Needs audioManager from onCreate.
     */
    fun isHeadsetPlugged(): Boolean = audioManager!!.isWiredHeadsetOn

    /**
     * Parse received data and call onDataReceived
     * @param buffer data to parse from  Android audio interface
     */
    suspend fun parseData(buffer: ByteArray?) {
        withContext(Dispatchers.Default) {
            val data = AppUtilities.bytesToFloats(buffer)
            val result = WaveformDecoder.decode(data, AudioConnection.SAMPLE_RATE)
            var bits = result.first
            val freq = result.second
            val message = "DECODE JAVA: $bits, freq = $freq"
            // A frequency of at least 2000 in an unsupported country is reported as a laser
            // pointer without any bit-pattern checks, and the method returns.
            if (freq >= 2000 && !CountryUtil.isSupportedCountry(this@HeadSetActivity)) {
                val deviceData = DeviceData()
                deviceData.bitPattern = bits
                deviceData.frequency = freq
                deviceData.deviceType = ToolType.LASER_POINTER
                setDevice(deviceData.deviceType)
                deviceData.audioType = DataBank.getInstance().scanMode
                dispatchData(deviceData)
                return@withContext
            }
            // Only 39- or 40-character patterns are accepted; a 40-character one is cut to its
            // first 39 characters below.
            if (40 >= bits.length && 39 <= bits.length) {
                var foundBit = false
                for (i in bits.indices) { // Don't parse all zeros
                    if (bits[i] != '0') {
                        foundBit = true
                        break
                    }
                }
                // A pattern made only of zeros is ignored.
                if (foundBit) {
                    if (bits.length == 40) bits = bits.substring(0, 39)
                    // Frame check: for example "1010" plus 32 payload bits plus "010" makes 39
                    // characters and passes, while a pattern starting "1011" is dropped.
                    if (bits.startsWith("1010") && bits.endsWith("010")) {
                        val deviceData = DeviceData()
                        deviceData.frequency = freq
                        deviceData.bitPattern = bits
                        deviceData.audioType = DataBank.getInstance().scanMode
                        // IDENTIFY frames set the tool type from the parsed mode; READ frames are
                        // kept only on channel 0 and record their battery status; a frame matching
                        // neither is not dispatched.
                        if (deviceData.audioType == ScanMode.IDENTIFY) {
                            deviceData.deviceType = ToolType.fromMode(
                                ProtocolDecoder.parseMode(
                                    bits
                                )
                            )
                            setDevice(deviceData.deviceType)
                            dispatchData(deviceData)
                        } else if (ProtocolDecoder.parseChannel(bits) == 0 && deviceData.audioType == ScanMode.READ
                        ) {
                            deviceData.batteryLevel = ProtocolDecoder.parseStatus(bits)
                            addBatteryLevel(deviceData.batteryLevel)
                            dispatchData(deviceData)
                        }
                        val found = "FOUND: $deviceData"
                    }
                }
            }
        }
    }

    /**
     * start specified audio file
     */
    fun playAudioResource(rawId: Int) {
        // Does nothing when the jack is unplugged; the player starts only after recording
        // permission is granted.
        if (!isHeadsetPlugged()) return
        PermissionHelper.requestPermission(this, PermissionType.RECORDING) {
            startPlayer(rawId)
        }
    }

    /**
     * Three states: unplugged shows a red cross, a level of exactly 0 shows a red empty battery,
     * and any other level draws white over the empty battery, with end padding from
     * getSizeInPixels(batteryLevel).
     */
    fun updateBatteryIcon(view: ImageView?, batteryLevel: Float) {
        // update tool battery
        view?.let {
            if (!isHeadsetPlugged()) {
                view.setBackgroundResource(R.drawable.battery_empty_red_cross)
                view.setImageResource(android.R.color.transparent)
            } else if (batteryLevel.compareTo(0.0f) == 0) {
                view.setBackgroundResource(R.drawable.battery_empty_red)
                view.setImageResource(android.R.color.transparent)
            } else {
                view.setBackgroundResource(R.drawable.battery_empty)
                view.setImageResource(android.R.color.white)
                view.setPadding(
                    view.paddingStart,
                    view.paddingTop,
                    AppUtilities.getSizeInPixels(
                        this, batteryLevel
                    ),
                    view.paddingBottom
                )
            }
        }
    }

    /**
     * initialize device type
     * @param device non-null tool type
     */
    fun setDevice(device: ToolType) {
        bank.deviceType = device
    }

    fun setRetryPending(value: Boolean) {
        retryPending = value
    }

    /**
     * Shows a message dialog
     */
    fun showMessage(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.app_icon)
        builder.setTitle(R.string.app_name)
        builder.setMessage(msg)
        builder.setPositiveButton(android.R.string.ok, null)
        builder.show()
    }

    /**
     * Unlike showMessage, the dialog is shown through runOnUiThread, so this can be called from a
     * worker thread such as parseData's.
     */
    fun showMessageRes(messageId:Int){
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.app_icon)
        builder.setTitle(R.string.app_name)
        builder.setMessage(messageId)
        builder.setPositiveButton(android.R.string.ok, null)
        runOnUiThread{
            builder.show()
        }
    }

    /**
     * Example: [5,4,3,2] with a new 6 drops index 3 and becomes [6,5,4,3].
     */
    private fun addBatteryLevel(level: Int) {
        if (batteryLevels.size == 4) {
            batteryLevels.removeAt(3)
        }
        batteryLevels.add(0, level)
    }

    protected fun averageBatteryLevel(): Float {
        var sum = 0
        for (level in batteryLevels) {
            sum += level
        }
        // The mean is truncated before conversion: [3,4,4,4] sums to 15, 15/4 = 3.75 becomes 3,
        // and levelToPercent(3) is returned. An empty list gives NaN, which toInt turns into 0.
        return (ProtocolDecoder.levelToPercent((sum * 1.0 / batteryLevels.size).toInt()))
    }

    override fun onPause() {
        super.onPause()
        if (!isFinishing && isPlayerPlaying()) resumeReading =
            bank.scanMode == ScanMode.READ
        else {
            resumeReading = false
        }
        // Results decoded after the pause are no longer delivered; the player listener is kept.
        dataCallback = null
        unregisterReceiver(headsetReceiver)
        // Stops recording, the player, the wait dialog and the timeout.
        stopCapture()
        dismissDialog()
    }

    override fun onResume() {
        super.onResume()
        // add max volume
        AppUtilities.setVolume(this, AppUtilities.getMaxVolume(this))
        // Subclasses that implement these interfaces register themselves and receive data and
        // player events.
        if (this is DataCallback) dataCallback = this
        if (this is PlayerListener) listener = this
        // Becomes true only when the bank's selected tool matches this activity's class.
        var isTypeOf = false
        if (isBankReady()){
            bank.deviceType.let {
                when (it) {
                    ToolType.LASER_LEVEL -> {
                        isTypeOf = this is LaserLevelActivity
                    }
                    ToolType.IR_THERMOMETER -> {
                        isTypeOf = this is IRThermometerActivity
                    }
                    ToolType.MOISTURE_METER -> {
                        isTypeOf = this is MoistureActivity
                    }
                    ToolType.STUD_FINDER -> {
                        isTypeOf = this is StudActivity
                    }
                    ToolType.LDM -> {
                        isTypeOf = this is LDMActivity

                    }
                    else -> {
                    }
                }
            }
        }

        // Only the moisture screen restarts reading on resume, using the 1100 ms loop, which runs
        // in READ mode with no timeout.
        if (this is MoistureActivity && isTypeOf && !isPlayerPlaying()) {
            playAudioResource(R.raw.x_1100ms_audiofile)
        }
        registerHeadsetReceiver()
    }

    override fun onStop() {
        super.onStop()
        stopRecording()
        stopPlayer()
    }

    override fun onAudioData(buffer: ByteArray) {
        // Each buffer is parsed in its own coroutine on Dispatchers.Default, so buffers are not
        // guaranteed to finish in arrival order.
        lifecycleScope.launch(Dispatchers.Default) {
            parseData(buffer)
        }
    }

    protected open fun onHeadsetAttached() {
    }

    protected open fun onHeadsetDetached() {
    }

    fun stopCapture(){
        // Same as stopAll with the recorder stopped without force.
        stopAll(false)
    }

    fun stopAll(force: Boolean) {
        stopRecording(force)
        stopPlayer()
        dismissDialog()
        timer.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The connection is created with this activity as its AudioDataListener, so captured
        // buffers return to onAudioData.
        this.detector = AudioConnection(this)
        this.audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        this.bank = DataBank.getInstance()
    }
}
