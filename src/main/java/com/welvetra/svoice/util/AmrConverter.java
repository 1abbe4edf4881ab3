/*
 * Converts an audio recording to a WAV file beside it. convert selects the first audio track with
 * MediaExtractor and pushes its samples through a MediaCodec decoder. It collects all the decoded
 * PCM in memory, then writeWav writes a RIFF header followed by the samples. On any exception the
 * original path is returned, and the finally block releases the codec and extractor on every path.
 */
package com.welvetra.svoice.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Decodes an AMR recording into 16-bit PCM and writes it as a WAV file beside it.
 */
public class AmrConverter {
    /**
     * Ten milliseconds: how long each dequeue waits for a free input or a filled output buffer
     * before the loop moves on.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * @param path      the .amr file
     * @param deleteAmr delete the .amr once the .wav is written
     * @return the .wav's path, or the given path when the file can't be read or decoded
     */
    public static String convert(String path, boolean deleteAmr) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            // Stops at the first track whose MIME type starts with audio/ and selects it, so
            // readSampleData reads only that track.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat track = extractor.getTrackFormat(i);
                if (track.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = track;
                }
            }
            if (format == null) {
                return path;
            }
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // Input and output are served in the same pass so buffers keep moving. A negative
            // index only means no buffer was ready within the timeout.
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(inIndex), 0);
                        if (size < 0) {
                            // A negative size means the track is exhausted; an empty buffer
                            // carrying the end-of-stream flag makes the decoder flush its last
                            // frames and later echo the flag on output.
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(outIndex);
                    // Copies just the valid part, info.size bytes from info.offset, before handing
                    // the buffer back to the codec.
                    byte[] chunk = new byte[info.size];
                    out.position(info.offset);
                    out.get(chunk);
                    pcm.write(chunk);
                    codec.releaseOutputBuffer(outIndex, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    if (outFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (outFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                }
            }

            // Replaces the text after the last dot: a path ending in voice.amr becomes one ending
            // in voice.wav in the same folder.
            String wavPath = path.substring(0, path.lastIndexOf('.')) + ".wav";
            writeWav(wavPath, pcm.toByteArray(), sampleRate, channels);
            if (deleteAmr) {
                new File(path).delete();
            }
            return wavPath;
        } catch (Exception e) {
            e.printStackTrace();
            return path;
        } finally {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * Fields for 16-bit PCM: blockAlign is bytes per frame and byteRate bytes per second. Example:
     * 8000 Hz mono gives blockAlign 2 and byteRate 16000. riffSize is the file length minus the
     * first 8 bytes.
     */
    private static void writeWav(String wavPath, byte[] pcm, int sampleRate, int channels) throws Exception {
        WavHeader header = new WavHeader();
        header.fmtSize = 16;
        header.audioFormat = 1;
        header.numChannels = (short) channels;
        header.sampleRate = sampleRate;
        header.bitsPerSample = 16;
        header.blockAlign = (short) (channels * 2);
        header.byteRate = sampleRate * channels * 2;
        header.dataSize = pcm.length;
        header.riffSize = 36 + pcm.length;
        try (OutputStream out = new FileOutputStream(wavPath)) {
            out.write(header.toByteArray());
            out.write(pcm);
        }
    }
}
