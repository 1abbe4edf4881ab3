/*
 * Plain JUnit tests, with no Android context, for FileUtil.formatFileSize, TimeUtil.formatDuration
 * and WavHeader.toByteArray. Sizes use the largest fitting unit up to TB, drop trailing zeros (1,
 * 1.5, 2.25) and keep negatives in bytes. Beyond 1024 TB the number keeps growing, with no larger
 * unit. Durations show mm:ss below an hour and hh:mm:ss from an hour on. They are truncated to
 * whole seconds, and anything under a second, or negative, shows as 00:00. The header test pins
 * the offset and little-endian byte order of every field in the 44-byte layout.
 */
package com.welvetra.svoice.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/** The plain rules the jobs rest on: sizes, durations and the WAV header. */
public class UtilRulesTest {

    @Test
    public void formatFileSizeUsesTheLargestFittingUnitUpToTerabytes() {
        assertEquals("0 B", FileUtil.formatFileSize(0));
        assertEquals("1023 B", FileUtil.formatFileSize(1023));
        assertEquals("-5 B", FileUtil.formatFileSize(-5));
        assertEquals("1 KB", FileUtil.formatFileSize(1024));
        assertEquals("1.5 KB", FileUtil.formatFileSize(1536));
        // 1024 × 1024 × 9 / 4 = 2359296 bytes, which is 2.25 MB.
        assertEquals("2.25 MB", FileUtil.formatFileSize(1024 * 1024 * 9 / 4));
        assertEquals("1 GB", FileUtil.formatFileSize(1L << 30));
        assertEquals("1023 TB", FileUtil.formatFileSize(1023L << 40));
        // 1 << 50 bytes is 1024 TB, which stays in TB because there is no larger unit.
        assertEquals("1024 TB", FileUtil.formatFileSize(1L << 50));
        assertEquals("2048 TB", FileUtil.formatFileSize(2L << 50));
    }

    @Test
    public void formatDurationShowsMinutesAndHoursPastTheHour() {
        assertEquals("01:05", TimeUtil.formatDuration(65000));
        // 3599999 ms is 59 min 59.999 s, truncated to 59:59.
        assertEquals("59:59", TimeUtil.formatDuration(3599999));
        assertEquals("01:00:00", TimeUtil.formatDuration(3600000));
        // 3725000 ms is 1 h 2 min 5 s.
        assertEquals("01:02:05", TimeUtil.formatDuration(3725000));
        assertEquals("00:00", TimeUtil.formatDuration(999));
        assertEquals("00:00", TimeUtil.formatDuration(0));
        assertEquals("00:00", TimeUtil.formatDuration(-3000));
    }

    @Test
    public void wavHeaderIs44LittleEndianBytesInRiffOrder() throws Exception {
        WavHeader header = new WavHeader();
        // Distinct bytes make the order visible: little-endian storage gives 4, 3, 2, 1.
        header.riffSize = 0x01020304;
        header.fmtSize = 16;
        header.audioFormat = 1;
        header.numChannels = 2;
        header.sampleRate = 44100;
        header.byteRate = 176400;
        header.blockAlign = 4;
        header.bitsPerSample = 16;
        header.dataSize = 0x0A0B0C0D;
        byte[] bytes = header.toByteArray();
        assertEquals(44, bytes.length);
        assertArrayEquals("RIFF".getBytes(), Arrays.copyOfRange(bytes, 0, 4));
        assertArrayEquals(new byte[]{4, 3, 2, 1}, Arrays.copyOfRange(bytes, 4, 8));
        assertArrayEquals("WAVEfmt ".getBytes(), Arrays.copyOfRange(bytes, 8, 16));
        // fmtSize takes four bytes, while audioFormat 1 and numChannels 2 take two bytes each.
        assertArrayEquals(new byte[]{16, 0, 0, 0, 1, 0, 2, 0}, Arrays.copyOfRange(bytes, 16, 24));
        // 44100 is 0xAC44, stored as 0x44, 0xAC, 0, 0.
        assertArrayEquals(new byte[]{0x44, (byte) 0xAC, 0, 0}, Arrays.copyOfRange(bytes, 24, 28));
        // 176400 is 0x0002B110, stored as 0x10, 0xB1, 2, 0. Then blockAlign 4 and bitsPerSample 16
        // follow as two-byte values.
        assertArrayEquals(new byte[]{0x10, (byte) 0xB1, 2, 0, 4, 0, 16, 0}, Arrays.copyOfRange(bytes, 28, 36));
        assertArrayEquals("data".getBytes(), Arrays.copyOfRange(bytes, 36, 40));
        // 0x0A0B0C0D is likewise stored lowest byte first.
        assertArrayEquals(new byte[]{0x0D, 0x0C, 0x0B, 0x0A}, Arrays.copyOfRange(bytes, 40, 44));
    }
}
