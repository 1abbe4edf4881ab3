/*
 * Tests AmrConverter.convert on files in the app's voice folder. The first test builds a recording
 * from known PCM through AppTest's helper and converts it with true as the second argument. It
 * expects the .amr to be gone and a .wav at the same path, holding a 44-byte header for 8000 Hz
 * mono 16-bit PCM followed by exactly those samples. The second test expects an undecodable file
 * to come back under its own path, with nothing else left beside it.
 */
package com.welvetra.svoice.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvetra.svoice.AppTest;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class AmrConverterTest extends AppTest {

    /**
     * Decodes four bytes with the platform's default charset, which is enough for these ASCII
     * chunk tags.
     */
    private static String tag(byte[] data, int at) {
        return new String(data, at, 4);
    }

    @Test
    public void convertWritesTheDecodedPcmAsAWavBesideIt() throws Exception {
        // An odd count of 3001 samples gives 6002 data bytes.
        short[] pcm = new short[3001];
        for (int i = 0; i < pcm.length; i++) {
            // The values run from -20000 up to 91000, and the short cast wraps them. For example,
            // i = 1427 gives 32799, which is stored as -32737, so both signs and the extremes are
            // covered.
            pcm[i] = (short) (i * 37 - 20000);
        }
        File amrPath = recording(CacheDirUtil.subDir(app, "voice") + "/1700000000000.amr", pcm);
        // With true as the second argument, the test expects the source .amr to be deleted once
        // the .wav is written.
        String wav = AmrConverter.convert(amrPath.getPath(), true);

        assertEquals(amrPath.getPath().replace(".amr", ".wav"), wav);
        assertFalse(amrPath.exists());
        byte[] data = Files.readAllBytes(new File(wav).toPath());
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", tag(data, 0));
        // The RIFF size excludes the 8 bytes of the RIFF tag and size field: 44 + 6002 = 6046
        // bytes in total, so 6038.
        assertEquals(data.length - 8, header.getInt(4));
        assertEquals("WAVE", tag(data, 8));
        assertEquals("fmt ", tag(data, 12));
        // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000 × 1 × 2 =
        // 16000, block align 2 and 16 bits per sample.
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        assertEquals(16000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", tag(data, 36));
        // 3001 samples × 2 bytes = 6002.
        assertEquals(pcm.length * 2, header.getInt(40));
        short[] samples = new short[pcm.length];
        // The samples start right after the 44-byte header and are read little-endian, to match
        // the header fields.
        ByteBuffer.wrap(data, 44, data.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        assertArrayEquals(pcm, samples);
    }

    @Test
    public void aFileThatCannotBeDecodedKeepsItsPath() throws Exception {
        File amr = new File(CacheDirUtil.subDir(app, "voice"), "broken.amr");
        Files.write(amr.toPath(), new byte[]{1, 2, 3});
        // When decoding fails, convert returns the input path unchanged.
        assertEquals(amr.getPath(), AmrConverter.convert(amr.getPath(), true));
        assertTrue(amr.exists());
        // The folder must hold only the broken file, so no partial .wav may be left behind.
        assertEquals(Arrays.asList("broken.amr"), Arrays.asList(amr.getParentFile().list()));
    }
}
