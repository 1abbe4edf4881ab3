/*
 * Stand-in for the AiSound voice-effect library, which no package registry here serves. A small
 * Java replacement written from this app's calls: it reads 16-bit PCM WAV files, applies one of six
 * effects (0 original, 1 higher, 2 lower, 3 trembling and eerie, 4 faster and comic, 5 echoing),
 * plays the result through AudioTrack or saves it as a WAV file.
 */
package io.microshow.aisound;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AiSound {
    private static final Object lock = new Object();
    private static AudioTrack track;
    private static Thread player;
    private static boolean playing;
    private static boolean paused;

    public interface IAiSoundListener {
        void onFinish(String srcPath, String destPath, int effect);

        void onError(String error);
    }

    /** The library loads its native engine here; this replacement needs no set-up. */
    public static void init(Context context) {
    }

    /** Stops and releases any playback. */
    public static void close() {
        synchronized (lock) {
            stopLocked();
        }
    }

    public static void playSoundAsync(final String path, final int effect) {
        synchronized (lock) {
            stopLocked();
            playing = true;
            paused = false;
            player = new Thread(new Runnable() {
                @Override
                public void run() {
                    play(path, effect);
                }
            }, "AiSound-play");
            player.start();
        }
    }

    public static void saveSoundAsync(final String srcPath, final String destPath, final int effect,
                                      final IAiSoundListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Wave wave = Wave.read(srcPath);
                    wave.samples = applyEffect(wave.samples, wave.channels, wave.sampleRate, effect);
                    wave.write(destPath);
                    listener.onFinish(srcPath, destPath, effect);
                } catch (Exception e) {
                    listener.onError(e.getMessage());
                }
            }
        }, "AiSound-save").start();
    }

    public static void pauseSound() {
        synchronized (lock) {
            if (playing && !paused) {
                paused = true;
                if (track != null) {
                    track.pause();
                }
            }
        }
    }

    public static void resumeSound() {
        synchronized (lock) {
            if (playing && paused) {
                paused = false;
                if (track != null) {
                    track.play();
                }
                lock.notifyAll();
            }
        }
    }

    public static boolean isPlay() {
        synchronized (lock) {
            return playing;
        }
    }

    private static void stopLocked() {
        if (player != null) {
            player.interrupt();
            player = null;
        }
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
        playing = false;
        paused = false;
        lock.notifyAll();
    }

    private static void play(String path, int effect) {
        Thread self = Thread.currentThread();
        try {
            Wave wave = Wave.read(path);
            short[] samples = applyEffect(wave.samples, wave.channels, wave.sampleRate, effect);
            int channelMask = wave.channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int bufferSize = Math.max(AudioTrack.getMinBufferSize(wave.sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT), 4096);
            AudioTrack audioTrack;
            synchronized (lock) {
                if (player != self) {
                    return;
                }
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, wave.sampleRate, channelMask,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                track = audioTrack;
                if (!paused) {
                    audioTrack.play();
                }
            }
            ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            pcm.asShortBuffer().put(samples);
            byte[] bytes = pcm.array();
            for (int offset = 0; offset < bytes.length; offset += bufferSize) {
                synchronized (lock) {
                    while (paused && player == self) {
                        lock.wait();
                    }
                    if (player != self) {
                        return;
                    }
                }
                audioTrack.write(bytes, offset, Math.min(bufferSize, bytes.length - offset));
            }
            synchronized (lock) {
                if (player == self) {
                    // In stream mode stop() lets what was written play out.
                    audioTrack.stop();
                    audioTrack.release();
                    track = null;
                    player = null;
                    playing = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (lock) {
                if (player == self) {
                    stopLocked();
                }
            }
        }
    }

    static short[] applyEffect(short[] in, int channels, int sampleRate, int effect) {
        switch (effect) {
            case 1:
                return resample(in, channels, 1.5);
            case 2:
                return resample(in, channels, 0.75);
            case 3:
                return tremble(in, channels, sampleRate);
            case 4:
                return resample(in, channels, 1.8);
            case 5:
                return echo(in, channels, sampleRate);
            default:
                return in.clone();
        }
    }

    /** Plays the frames back at rate times the speed: above 1 higher and shorter, below 1 lower and longer. */
    private static short[] resample(short[] in, int channels, double rate) {
        int inFrames = in.length / channels;
        int outFrames = (int) (inFrames / rate);
        short[] out = new short[outFrames * channels];
        for (int frame = 0; frame < outFrames; frame++) {
            double position = frame * rate;
            int index = (int) position;
            double fraction = position - index;
            for (int c = 0; c < channels; c++) {
                int a = in[index * channels + c];
                int b = index + 1 < inFrames ? in[(index + 1) * channels + c] : a;
                out[frame * channels + c] = (short) Math.round(a + (b - a) * fraction);
            }
        }
        return out;
    }

    /** Vibrato (a wobbling delay) with tremolo (a wobbling volume), a little lowered. */
    private static short[] tremble(short[] in, int channels, int sampleRate) {
        short[] lowered = resample(in, channels, 0.9);
        int frames = lowered.length / channels;
        short[] out = new short[lowered.length];
        double depth = 0.004 * sampleRate;
        for (int frame = 0; frame < frames; frame++) {
            double t = (double) frame / sampleRate;
            double delay = depth * (1 + Math.sin(2 * Math.PI * 5 * t));
            int source = Math.max(0, frame - (int) delay);
            double volume = 0.6 + 0.4 * Math.sin(2 * Math.PI * 7 * t);
            for (int c = 0; c < channels; c++) {
                out[frame * channels + c] = clip(lowered[source * channels + c] * volume);
            }
        }
        return out;
    }

    /** Adds fading copies of the voice every 0.2 s, and a tail so the last echoes are heard. */
    private static short[] echo(short[] in, int channels, int sampleRate) {
        int delay = (int) (0.2 * sampleRate) * channels;
        short[] out = new short[in.length + 3 * delay];
        double[] mix = new double[out.length];
        for (int i = 0; i < out.length; i++) {
            mix[i] = (i < in.length ? in[i] : 0) + (i >= delay ? 0.5 * mix[i - delay] : 0);
            out[i] = clip(mix[i]);
        }
        return out;
    }

    private static short clip(double value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }

    /** A 16-bit PCM WAV file. */
    static class Wave {
        int sampleRate;
        int channels;
        short[] samples;

        static Wave read(String path) throws IOException {
            if (path == null || !new File(path).isFile() || new File(path).length() == 0) {
                throw new IOException("音频文件不存在或为空: " + path);
            }
            byte[] data;
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                data = new byte[(int) file.length()];
                file.readFully(data);
            }
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            if (data.length < 12 || !"RIFF".equals(new String(data, 0, 4, "US-ASCII"))
                    || !"WAVE".equals(new String(data, 8, 4, "US-ASCII"))) {
                throw new IOException("不是WAV文件: " + path);
            }
            Wave wave = new Wave();
            int bits = 0;
            int position = 12;
            while (position + 8 <= data.length) {
                String id = new String(data, position, 4, "US-ASCII");
                int size = buffer.getInt(position + 4);
                int body = position + 8;
                if ("fmt ".equals(id)) {
                    wave.channels = buffer.getShort(body + 2);
                    wave.sampleRate = buffer.getInt(body + 4);
                    bits = buffer.getShort(body + 14);
                    if (buffer.getShort(body) != 1 || bits != 16) {
                        throw new IOException("只支持16位PCM的WAV文件: " + path);
                    }
                } else if ("data".equals(id) && bits == 16) {
                    int length = Math.min(size, data.length - body) / 2;
                    wave.samples = new short[length];
                    buffer.position(body);
                    buffer.asShortBuffer().get(wave.samples);
                    return wave;
                }
                position = body + size + (size & 1);
            }
            throw new IOException("WAV文件没有音频数据: " + path);
        }

        void write(String path) throws IOException {
            int dataSize = samples.length * 2;
            ByteBuffer buffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataSize).put("WAVE".getBytes("US-ASCII"));
            buffer.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) channels)
                    .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2))
                    .putShort((short) 16);
            buffer.put("data".getBytes("US-ASCII")).putInt(dataSize);
            buffer.asShortBuffer().put(samples);
            try (OutputStream out = new FileOutputStream(path)) {
                out.write(buffer.array());
            }
        }
    }
}
