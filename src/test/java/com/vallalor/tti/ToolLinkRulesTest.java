/*
 * Checks the headset link from the bottom up. It covers ToolType lookups by grid position, device
 * id and mode, ProtocolDecoder's parsing of 39-bit frames, and WaveformDecoder on synthesized
 * two-tone frames and on a plain tone. It also checks that HeadSetActivity.parseData accepts only
 * well-formed frames. frame builds the bit string, frameWave and tone turn it into float samples,
 * and parse converts those to PCM bytes for the activity.
 */
package com.vallalor.tti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vallalor.tti.audio.AudioConnection;
import com.vallalor.tti.audio.ScanMode;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.audio.WaveformDecoder;
import com.vallalor.tti.model.DataBank;
import com.vallalor.tti.regiondata.CountryUtil;
import com.vallalor.tti.run.StartApp;
import com.vallalor.tti.utils.ProtocolDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** The rules the headset link rests on: tool lookups, frame fields, the signal format, frame checks. */
@RunWith(RobolectricTestRunner.class)
public class ToolLinkRulesTest {

    private static final int RATE = AudioConnection.SAMPLE_RATE;

    /** A frame as WaveformDecoder's header describes it, with 30 ms of silence around it. */
    private static float[] frameWave(String bits, float level) {
        // Each bit lasts RATE/200 samples (5 ms), and each silent margin is RATE*3/100 samples (30
        // ms).
        int bit = RATE / 200, gap = RATE * 3 / 100;
        float[] samples = new float[2 * gap + bits.length() * bit];
        double phase = 0;
        for (int i = 0; i < bits.length() * bit; i++) {
            // The phase is accumulated rather than computed from i, so switching between 1200 Hz
            // for a 1 and 600 Hz for a 0 keeps the wave continuous.
            phase += 2 * Math.PI * (bits.charAt(i / bit) == '1' ? 1200 : 600) / RATE;
            samples[gap + i] = (float) (level * Math.sin(phase));
        }
        return samples;
    }

    private static float[] tone(int hz) {
        float[] samples = new float[RATE / 2];
        for (int i = 0; i < samples.length; i++) samples[i] = (float) (0.5 * Math.sin(2 * Math.PI * hz * i / RATE));
        return samples;
    }

    private static String frame(int channel, int value, int status) {
        // Setting a bit just above the field before toBinaryString, then dropping it, pads the
        // field to a fixed width: channel 3 gives 10000011, then 0000011; value and status get 20
        // and 5 bits the same way.
        String bits = Integer.toBinaryString(1 << 7 | channel).substring(1) + Integer.toBinaryString(1 << 20 | value).substring(1)
                + Integer.toBinaryString(1 << 5 | status).substring(1);
        // 4 start bits, 7 + 20 + 5 field bits and 3 end bits make the 39 checked below.
        return "1010" + bits + "010";
    }

    @Test
    public void toolTypesFollowTheMenuGridAndTheDeviceIds() {
        assertEquals(8, ToolType.listAll().size());
        for (int position = 0; position < 8; position++) {
            ToolType tool = ToolType.fromOrdinal(position);
            assertEquals(position, tool.ordinal());
            assertEquals(tool, ToolType.fromDeviceId(tool.getDeviceId()));
            // Mode numbers are the grid position plus one.
            assertEquals(tool, ToolType.fromMode(position + 1));
        }
        // Mode 0 and device id 31 fall back to NONE, while an ordinal past the last one throws.
        assertEquals(ToolType.NONE, ToolType.fromMode(0));
        assertEquals(ToolType.NONE, ToolType.fromDeviceId(31));
        assertThrows(IndexOutOfBoundsException.class, () -> ToolType.fromOrdinal(8));
    }

    @Test
    public void frameFieldsDecodeAsTheProtocolSays() {
        String identify = frame(ToolType.STUD_FINDER.getDeviceId() << 2, 0, 0);
        assertEquals(6, ProtocolDecoder.parseMode(identify));
        // The channel field holds the device id shifted left by two (6 << 2 = 24), and parseMode
        // reads back the 6.
        assertEquals(24, ProtocolDecoder.parseChannel(identify));
        String read = frame(0, 0x80000 | 253, 2);
        assertEquals(39, read.length());
        assertEquals(0, ProtocolDecoder.parseChannel(read));
        assertEquals(0x80000 | 253, ProtocolDecoder.parseRawValue(read));
        // Bit 19 of the value acts as a sign for temperature: the low bits, 253 tenths, give
        // -25.3.
        assertEquals(-25.3f, ProtocolDecoder.parseTemperature(read), 0.001f);
        // parseReading divides the whole raw value by ten: 524541 / 10 = 52454.
        assertEquals((0x80000 | 253) / 10, ProtocolDecoder.parseReading(read));
        assertEquals(2, ProtocolDecoder.parseStatus(read));
        // Null input and a bare start marker are each expected to give zero, checked through one
        // sum.
        assertEquals(0, ProtocolDecoder.parseStatus(null) + ProtocolDecoder.parseMode(null) + ProtocolDecoder.parseMode("1010"));
        assertEquals(33.33f, ProtocolDecoder.levelToPercent(2), 0.001f);
        assertEquals(0f, ProtocolDecoder.levelToPercent(3), 0f);
    }

    @Test
    public void waveformDecoderReadsWholeFramesAndTheDominantFrequency() {
        String bits = frame(0, 123456, 17);
        Pair<String, Integer> decoded = WaveformDecoder.INSTANCE.decode(frameWave(bits, 0.5f), RATE);
        assertEquals(bits, decoded.getFirst());
        // For a frame, the reported frequency falls between its two tones.
        assertTrue(decoded.getSecond() > 600 && decoded.getSecond() < 1200);
        Pair<String, Integer> laser = WaveformDecoder.INSTANCE.decode(tone(2200), RATE);
        // A steady 2200 Hz tone yields no bits but does report its frequency, within 20 Hz.
        assertEquals("", laser.getFirst());
        assertEquals(2200, laser.getSecond(), 20);
        // Too quiet, silence, or a frame cut by the buffer's start: no bits.
        assertEquals(new Pair<>("", 0), WaveformDecoder.INSTANCE.decode(frameWave(bits, 0.005f), RATE));
        assertEquals(new Pair<>("", 0), WaveformDecoder.INSTANCE.decode(new float[RATE / 2], RATE));
        float[] cut = frameWave(bits, 0.5f);
        assertEquals("", WaveformDecoder.INSTANCE.decode(java.util.Arrays.copyOfRange(cut, RATE * 3 / 100 + 10, cut.length), RATE).getFirst());
    }

    @Test
    public void theLinkAcceptsOnlyWellFormedFramesAndTheLaserToneOutsideSupportedCountries() throws Exception {
        HeadSetActivity menu = (HeadSetActivity) StartApp.start();
        DataBank bank = DataBank.getInstance();
        String ldm = frame(ToolType.LDM.getDeviceId() << 2, 0, 0);
        Object[][] cases = {
                {ldm.replaceFirst("^1010", "1011"), ToolType.NONE}, // wrong start
                {ldm.substring(0, 36) + "011", ToolType.NONE},      // wrong end
                {ldm + "01", ToolType.NONE},                         // 41 bits
                {ldm + "1", ToolType.LDM},                           // 40 bits: cut to 39
        };
        for (Object[] c : cases) {
            // Each case starts from NONE in identify mode, so only that case's frame can set the
            // type.
            bank.setDeviceType(ToolType.NONE);
            bank.setScanMode(ScanMode.IDENTIFY);
            parse(menu, frameWave((String) c[0], 0.5f));
            assertEquals((String) c[0], c[1], bank.getDeviceType());
        }
        bank.setDeviceType(ToolType.NONE);
        CountryUtil.setUserCountryCode(menu, "UK");
        // With country UK, the 2200 Hz tone leaves the type at NONE; with US, it sets
        // LASER_POINTER.
        parse(menu, tone(2200));
        assertEquals(ToolType.NONE, bank.getDeviceType());
        CountryUtil.setUserCountryCode(menu, "US");
        parse(menu, tone(2200));
        assertEquals(ToolType.LASER_POINTER, bank.getDeviceType());
    }

    private static void parse(HeadSetActivity screen, float[] samples) throws InterruptedException {
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Scales each sample to 16 bits and stores it little-endian, low byte first: 0.5 gives
            // 16384, stored as 0x00 then 0x40.
            int s = Math.round(samples[i] * 32767);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        // parseData is a suspend function; runBlocking hands in its continuation as done, so Java
        // can call it and wait for it to finish.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> screen.parseData(pcm, done));
    }
}
