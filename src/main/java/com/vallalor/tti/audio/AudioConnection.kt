package com.vallalor.tti.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.vallalor.tti.settings.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Records the headset microphone, 16-bit mono PCM at 44100 Hz, and hands every buffer to the
 * listener until it is stopped. A buffer holds half a second, long enough for a whole frame of
 * the format WaveformDecoder reads.
 */
class AudioConnection(private val listener: AudioDataListener) {

    /**
     * Runs on the IO dispatcher thread. Each call gets a newly allocated buffer of the full size,
     * so the listener may keep it.
     */
    interface AudioDataListener {
        fun onAudioData(buffer: ByteArray)
    }

    companion object {
        /**
         * At 16-bit mono this is 88200 bytes per second of sound.
         */
        const val SAMPLE_RATE = 44100

        /**
         * How long a tool may take to answer the identify tone.
         */
        @JvmStatic
        fun readTimeoutMs(): Long = 5000
    }

    /**
     * Volatile because stop() runs on another thread while the read loop polls this flag.
     */
    @Volatile
    private var running = false
    /**
     * Published so stop(force) can reach the recorder; release clears it.
     */
    private var record: AudioRecord? = null

    /**
     * Lint's recording-permission check is silenced here, so the caller must hold RECORD_AUDIO
     * before connecting.
     */
    @SuppressLint("MissingPermission")
    suspend fun connect() {
        // A source of -1 is the automatic choice.
        var source = AppSettings.getRecordingAudioSource(listener as Context)
        // The listener must also be a Context, or the cast above throws. Automatic means
        // VOICE_RECOGNITION.
        if (source == -1) source = MediaRecorder.AudioSource.VOICE_RECOGNITION
        // The size in bytes is at least the platform minimum, so the recorder can be built. It is
        // also at least 44100 bytes, which is 22050 samples, which is half a second.
        val size = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            SAMPLE_RATE
        )
        // The blocking reads stay off the caller's thread. connect suspends until the loop ends.
        withContext(Dispatchers.IO) {
            val recorder = AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            // The recorder is stored before running is set, so a forced stop from now on finds it.
            record = recorder
            running = true
            try {
                recorder.startRecording()
                // Cancelling the coroutine also ends the loop, but only between buffers.
                while (running && isActive) {
                    val buffer = ByteArray(size)
                    var read = 0
                    // read may return less than asked, so reading continues at the offset until
                    // the buffer is full.
                    while (read < size && running) {
                        val n = recorder.read(buffer, read, size - read)
                        // Zero or a negative AudioRecord error code ends the fill.
                        if (n <= 0) break
                        read += n
                    }
                    // A partly filled buffer is dropped, so the listener only ever sees full-size
                    // buffers.
                    if (read < size) break
                    listener.onAudioData(buffer)
                }
            } finally {
                // This also runs on an exception or a cancellation, so the recorder is always
                // released once the loop is left.
                running = false
                release(recorder)
            }
        }
    }

    /**
     * Ends the recording loop; with force the recorder is released at once instead of after the
     * read in progress.
     */
    fun stop(force: Boolean) {
        // Without force, the loop sees this only after the read in progress returns.
        running = false
        if (force) record?.let { release(it) }
    }

    /**
     * Synchronized because the forced stop and the loop's finally block may both release. The
     * field is cleared only if it still holds this recorder, so a newer recorder is left in place.
     */
    @Synchronized
    private fun release(recorder: AudioRecord) {
        if (record === recorder) record = null
        // release stops the recording first and may be called again
        recorder.release()
    }
}
