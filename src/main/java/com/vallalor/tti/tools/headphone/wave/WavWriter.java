/*
 * Streams 16-bit PCM samples into a WAV file. The first writeSamples call opens the file and
 * writes a 44-byte header with a zero data size. Each call then appends samples and adds to
 * dataLength. finish seeks back to offset 0 and overwrites the header with the real sizes, and
 * once the file is open any later write returns early.
 */
package com.vallalor.tti.tools.headphone.wave;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class WavWriter {

    private final String filePath;
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;

    private OutputStream output;
    private long dataLength;
    private boolean finished;

    public WavWriter(String path, int sampleRate, int channels, int bitsPerSample) {
        // Only paths ending in .wav are accepted; any other path throws before a field is set.
        if (!path.endsWith(".wav")) {
            throw new IllegalArgumentException("Invalid wav file path:" + path);
        }
        filePath = path;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    public long finish() {
        long duration = -1;

        try {
            finished = true;
            if (fileOutput != null) {
                byte[] header = buildWavHeader(dataLength, sampleRate, channels, bitsPerSample);
                // The buffered stream is flushed on every write, so all sample bytes have reached
                // fileOutput before its channel rewrites the header in place.
                fileOutput.getChannel().position(0).write(ByteBuffer.wrap(header));
                fileOutput.flush();
                fileOutput.close();

                int bytesPerSec = bitsPerSample * sampleRate * channels / 8;
                // Integer division comes first, giving whole seconds in milliseconds: 132300 bytes
                // at 88200 bytes/s is 1 s, so the result is 1000. If no samples were ever written,
                // -1 is returned.
                duration = dataLength / bytesPerSec * 1000L;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public static byte[] buildWavHeader(long dataLength, long sampleRate, int channels, int bitsPerSample) {
        // The byte rate for 44100 Hz, one channel and 16 bits is 16*44100*1/8 = 88200. The RIFF
        // size field is the data length plus the 36 header bytes that follow that field.
        long byteRate = bitsPerSample * sampleRate * channels / 8;

        long totalDataLen = dataLength + 36;
        return new byte[]{
                'R', 'I', 'F', 'F',
                (byte) (totalDataLen & 0xff),
                (byte) ((totalDataLen >> 8) & 0xff),
                (byte) ((totalDataLen >> 16) & 0xff),
                (byte) ((totalDataLen >> 24) & 0xff),
                'W', 'A', 'V', 'E',
                'f', 'm', 't', ' ',
                16, 0, 0, 0,
                1, 0, (byte) channels, 0,
                (byte) (sampleRate & 0xff),
                (byte) ((sampleRate >> 8) & 0xff),
                (byte) ((sampleRate >> 16) & 0xff),
                (byte) ((sampleRate >> 24) & 0xff),
                (byte) (byteRate & 0xff),
                (byte) ((byteRate >> 8) & 0xff),
                (byte) ((byteRate >> 16) & 0xff),
                (byte) ((byteRate >> 24) & 0xff),
                (byte) (channels * bitsPerSample / 8), 0,
                (byte) bitsPerSample, 0,
                'd', 'a', 't', 'a',
                (byte) (dataLength & 0xff),
                (byte) ((dataLength >> 8) & 0xff),
                (byte) ((dataLength >> 16) & 0xff),
                (byte) ((dataLength >> 24) & 0xff)
        };
    }

    private FileOutputStream fileOutput;

    public void writeSamples(short data[], int offset, int length) {
        try {
            if (output != null && finished) {
                return;
            }

            if (output == null) {
                fileOutput = new FileOutputStream(filePath);
                output = new BufferedOutputStream(fileOutput);
                byte[] header = buildWavHeader(dataLength, sampleRate, channels, bitsPerSample);
                output.write(header);
            }

            for (int i = 0; i < length; i++) {
                // The low byte is written first, matching the little-endian sample order of WAV.
                short s = data[i + offset];
                output.write(s & 0xff);
                output.write((s >> 8) & 0xff);
            }
            output.flush();
            // Each sample takes two bytes, so 1792 samples add 3584 to dataLength.
            dataLength += (length * 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
