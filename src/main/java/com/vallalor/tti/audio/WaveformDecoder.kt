package com.vallalor.tti.audio

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Turns one recorded buffer of a headset tool's reply into the bits of a frame and the dominant
 * frequency of the sound.
 *
 * Signal format (what a tool sends, over and over while a tone plays to it):
 * - A frame is its bits back to back, one bit period each: sampleRate / 200 samples (5 ms, 220
 *   samples at 44100 Hz). A '0' is a sine of 600 Hz, a '1' a sine of 1200 Hz, all at the same
 *   amplitude (at least 0.01 of full scale).
 * - Frames are parted by at least 20 ms of silence (anything below a quarter of the loudest
 *   sample counts as silence).
 * - A buffer gives the bits of the first frame it holds whole, with silence before and after it,
 *   or "" when it holds none. The number of bits is the frame's length in bit periods, rounded.
 *   A bit is '1' when the frequency measured over its period is above 900 Hz.
 * - The dominant frequency is the zero-crossing rate over the non-silent samples of the buffer,
 *   in Hz. A steady tone (the laser pointer answers with one of 2000 Hz or more) gives its own
 *   frequency; frames give 600 to 1200 Hz.
 */
object WaveformDecoder {

    /**
     * A buffer whose loudest sample is under 0.01 is all silence and gives ("", 0).
     */
    private const val MIN_LEVEL = 0.01f
    /**
     * 900 lies between the 600 Hz '0' tone and the 1200 Hz '1' tone.
     */
    private const val SPLIT_HZ = 900

    fun decode(samples: FloatArray, sampleRate: Int): Pair<String, Int> {
        var peak = 0f
        for (s in samples) peak = maxOf(peak, abs(s))
        if (peak < MIN_LEVEL) return Pair("", 0)
        val threshold = peak / 4
        // At 44100 Hz: 220 samples per bit, and a gap limit of 110.
        val bitLength = sampleRate / 200
        // Quiet samples near each zero crossing are shorter than this gap, so they do not split a
        // run.
        val maxGap = bitLength / 2

        var bits = ""
        var crossings = 0
        var soundLength = 0
        var start = -1
        var last = -1
        // Each run of sound ends where no loud sample follows within half a bit period.
        for (i in 0..samples.size) {
            val loud = i < samples.size && abs(samples[i]) > threshold
            if (start >= 0 && (i == samples.size || (loud && i - last > maxGap))) {
                val end = last + 1
                crossings += countCrossings(samples, start, end, threshold)
                soundLength += end - start
                // Only a run with at least maxGap quiet samples on both sides is read, because one
                // touching either edge may be cut off. Only the first such run is read.
                if (bits.isEmpty() && start >= maxGap && samples.size - end >= maxGap) {
                    bits = readBits(samples, start, end, bitLength, sampleRate, threshold)
                }
                start = -1
            }
            if (loud) {
                if (start < 0) start = i
                last = i
            }
        }
        // Example: a 1200 Hz tone makes 12 crossings in 220 samples, and 12 * 44100 / (2 * 220) =
        // 1202.
        return Pair(bits, if (soundLength == 0) 0 else crossings * sampleRate / (2 * soundLength))
    }

    private fun readBits(samples: FloatArray, start: Int, end: Int, bitLength: Int, sampleRate: Int, threshold: Float): String {
        // Example: a 2150-sample run / 220 = 9.77, which rounds to 10 bits.
        val count = ((end - start).toFloat() / bitLength).roundToInt()
        val bits = StringBuilder()
        for (b in 0 until count) {
            val from = start + b * bitLength
            // The last bit period is clipped at the run's end, so it may be shorter.
            val to = minOf(from + bitLength, end)
            val freq = if (to > from) countCrossings(samples, from, to, threshold) * sampleRate / (2 * (to - from)) else 0
            bits.append(if (freq > SPLIT_HZ) '1' else '0')
        }
        return bits.toString()
    }

    /**
     * Counts sign changes, ignoring samples within half the threshold of zero so that noise
     * around a crossing counts once.
     */
    private fun countCrossings(samples: FloatArray, from: Int, to: Int, threshold: Float): Int {
        val hysteresis = threshold / 2
        var sign = 0
        var count = 0
        for (i in from until to) {
            val s = if (samples[i] > hysteresis) 1 else if (samples[i] < -hysteresis) -1 else sign
            // The first signed sample only sets the sign and is not counted.
            if (sign != 0 && s != sign) count++
            sign = s
        }
        return count
    }
}
