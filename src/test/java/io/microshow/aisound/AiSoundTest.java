package io.microshow.aisound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welvetra.svoice.util.WavHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The effects on 16-bit PCM, through the library's asynchronous save. */
public class AiSoundTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String error;

    private File wav(short[] samples) throws Exception {
        WavHeader header = new WavHeader();
        header.fmtSize = 16;
        header.audioFormat = 1;
        header.numChannels = 1;
        header.sampleRate = 8000;
        header.bitsPerSample = 16;
        header.blockAlign = 2;
        header.byteRate = 16000;
        header.dataSize = samples.length * 2;
        header.riffSize = 36 + header.dataSize;
        ByteBuffer data = ByteBuffer.allocate(header.dataSize).order(ByteOrder.LITTLE_ENDIAN);
        data.asShortBuffer().put(samples);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.toByteArray());
            out.write(data.array());
        }
        return file;
    }

    /** Saves the source with the effect; null when the library reported an error. */
    private short[] save(String source, int effect) throws Exception {
        final File dest = new File(folder.getRoot(), "out" + effect + ".wav");
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] finished = new boolean[1];
        AiSound.saveSoundAsync(source, dest.getPath(), effect, new AiSound.IAiSoundListener() {
            @Override
            public void onFinish(String srcPath, String destPath, int effect) {
                finished[0] = dest.getPath().equals(destPath);
                done.countDown();
            }

            @Override
            public void onError(String message) {
                error = message;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (!finished[0]) {
            return null;
        }
        byte[] data = Files.readAllBytes(dest.toPath());
        short[] samples = new short[(data.length - 44) / 2];
        ByteBuffer.wrap(data, 44, data.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private static short[] tone(int length) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            samples[i] = (short) (8000 * Math.sin(i / 5.0));
        }
        return samples;
    }

    @Test
    public void originalKeepsTheSamplesAndPitchChangesTheLength() throws Exception {
        short[] tone = tone(8000);
        String source = wav(tone).getPath();
        assertArrayEquals(tone, save(source, 0));
        assertTrue(save(source, 1).length < tone.length);
        assertTrue(save(source, 2).length > tone.length);
        assertTrue(save(source, 4).length < tone.length);
        short[] eerie = save(source, 3);
        assertFalse(java.util.Arrays.equals(tone, java.util.Arrays.copyOf(eerie, tone.length)));
    }

    @Test
    public void echoAddsADelayedCopy() throws Exception {
        short[] impulse = new short[4000];
        impulse[10] = 10000;
        short[] echoed = save(wav(impulse).getPath(), 5);
        assertTrue(echoed.length > impulse.length);
        assertEquals(10000, echoed[10]);
        assertEquals(5000, echoed[10 + 1600]);
        assertEquals(2500, echoed[10 + 3200]);
        assertEquals(0, echoed[10 + 800]);
    }

    @Test
    public void unreadableSourcesReachOnError() throws Exception {
        assertEquals(null, save(new File(folder.getRoot(), "missing.wav").getPath(), 0));
        assertNotNull(error);
        error = null;
        assertEquals(null, save(folder.newFile("empty.wav").getPath(), 1));
        assertNotNull(error);
        error = null;
        File text = folder.newFile("text.wav");
        Files.write(text.toPath(), "not a wave file at all".getBytes());
        assertEquals(null, save(text.getPath(), 2));
        assertNotNull(error);
    }
}
