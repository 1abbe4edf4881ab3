/*
 * Checks CacheDirUtil.subDir and DiskCache, the folder and cache layer that saved works rest on.
 * subDir must create the named folder under the external files dir. Once Robolectric's
 * ShadowEnvironment marks external storage as unknown, it must use a private app dir instead. Each
 * cache test opens its own folder under getFilesDir through open(), which waits for the cache to
 * count existing files. The tests cover round trips, expiry, least-recently-used eviction by entry
 * count or total bytes, bookkeeping after a remove or rewrite, and eviction that stops once
 * nothing is left to drop. Short sleeps after writes and reads give each access a distinct time,
 * so eviction order is predictable.
 */
package com.welvetra.svoice.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.welvetra.svoice.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The folders and the disk cache that saved works rest on. */
public class StorageRulesTest extends AppTest {

    @Test
    public void subDirIsCreatedUnderTheExternalFilesDirOrElseTheAppsDataDir() {
        File external = app.getExternalFilesDir(null);
        File voice = new File(CacheDirUtil.subDir(app, "voice"));
        assertEquals(new File(external, "voice"), voice);
        assertTrue(voice.isDirectory());

        // With the state set to unknown, getExternalFilesDir(null) returns null, as the next
        // assert confirms, which forces the fallback folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        assertNull(app.getExternalFilesDir(null));
        File internal = new File(CacheDirUtil.subDir(app, "voice"));
        assertEquals(new File(app.getDir("yybsq-data", Context.MODE_PRIVATE), "voice"), internal);
        assertTrue(internal.isDirectory());
    }

    private DiskCache open(String name, long maxSize, int maxCount) throws InterruptedException {
        // maxSize is a limit on total bytes and maxCount a limit on entries. Each test passes a
        // fresh folder name, so no two tests share files.
        DiskCache cache = DiskCache.openWithLimits(new File(app.getFilesDir(), name), maxSize, maxCount);
        // Lets the cache finish counting the folder's files on its own thread.
        Thread.sleep(200);
        return cache;
    }

    @Test
    public void objectsRoundTripAndAMissingKeyReadsNull() throws Exception {
        DiskCache cache = open("objects", 1000000, 100);
        // A whole list is stored as one object and must read back as an equal list.
        cache.putObject("works", new ArrayList<>(Arrays.asList("大叔_1.wav", "萝莉_2.wav")));
        assertEquals(Arrays.asList("大叔_1.wav", "萝莉_2.wav"), cache.getObject("works"));
        // A missing key reads as null from both getObject and readBytes rather than throwing.
        assertNull(cache.getObject("nothing"));
        assertNull(cache.readBytes("nothing"));
    }

    @Test
    public void anEntryWithAnExpiryIsGoneAfterItWithItsFile() throws Exception {
        File dir = new File(app.getFilesDir(), "expiry");
        DiskCache cache = open("expiry", 1000000, 100);
        // The expiry of 1 is treated as one second here, since the entry must be gone after 1.1 s.
        cache.putObjectWithExpiry("soon", "short lived", 1);
        cache.putObject("kept", "for good");
        // The entry's file is expected to be named by the decimal String.hashCode of its key,
        // inside the cache folder.
        File file = new File(dir, String.valueOf("soon".hashCode()));
        assertEquals("short lived", cache.getObject("soon"));
        // The cache reads the wall clock.
        Thread.sleep(1100);
        assertNull(cache.getObject("soon"));
        // Reading an expired entry also deletes its file, while the entry with no expiry survives.
        assertFalse(file.exists());
        assertEquals("for good", cache.getObject("kept"));
    }

    private static void write(DiskCache cache, String key) throws InterruptedException {
        // Entries of 100 bytes make totals easy to compare with the limits.
        cache.writeBytes(key, new byte[100]);
        Thread.sleep(5);
    }

    @Test
    public void overTheCountOrSizeLimitTheLeastRecentlyUsedGoesFirst() throws Exception {
        DiskCache byCount = open("count", 1000000, 2);
        write(byCount, "a");
        write(byCount, "b");
        // Reading a makes it more recent than b, so with a count limit of 2, writing c must evict
        // b rather than a.
        assertArrayEquals(new byte[100], byCount.readBytes("a"));
        Thread.sleep(5);
        write(byCount, "c");
        assertNull(byCount.readBytes("b"));
        assertEquals(100, byCount.readBytes("a").length);
        assertEquals(100, byCount.readBytes("c").length);

        // Three 100-byte entries total 300 bytes, over the 250 limit, so the oldest, a, is
        // dropped, leaving 200.
        DiskCache bySize = open("size", 250, 100);
        write(bySize, "a");
        write(bySize, "b");
        write(bySize, "c");
        assertNull(bySize.readBytes("a"));
        assertEquals(100, bySize.readBytes("b").length);
        assertEquals(100, bySize.readBytes("c").length);
    }

    @Test
    public void removingOrRewritingAnEntryKeepsTheCountsRight() throws Exception {
        DiskCache removed = open("removed", 1000000, 2);
        write(removed, "a");
        write(removed, "b");
        // remove returns true for a present key. The count falls to 1, so writing c brings it back
        // to 2 and b must survive.
        assertTrue(removed.remove("a"));
        write(removed, "c");
        assertEquals(100, removed.readBytes("b").length);

        // A rewrite must replace the entry's 100 bytes rather than add to them. Otherwise the
        // total would be 200, over the 150 limit, and a would be evicted.
        DiskCache rewritten = open("rewritten", 150, 100);
        write(rewritten, "a");
        write(rewritten, "a");
        assertEquals(100, rewritten.readBytes("a").length);
    }

    /** Writes on another thread, so that a write that never ends fails the test. */
    private static void writeWithin(DiskCache cache, String key, int size) throws InterruptedException {
        // The daemon flag keeps a stuck writer from holding the JVM open. After a 2 s join, the
        // thread must have finished.
        Thread writer = new Thread(() -> cache.writeBytes(key, new byte[size]));
        writer.setDaemon(true);
        writer.start();
        writer.join(2000);
        assertFalse(writer.isAlive());
    }

    @Test
    public void evictionEndsWhenNothingIsLeftToDelete() throws Exception {
        DiskCache big = open("big", 250, 100);
        write(big, "a");
        // A single 300-byte entry exceeds the 250 limit by itself. a is evicted, and the loop must
        // then stop with the new entry kept.
        writeWithin(big, "big", 300);
        assertNull(big.readBytes("a"));
        assertEquals(300, big.readBytes("big").length);

        DiskCache missing = open("missing", 250, 100);
        // A read of a missing key comes first, and it must not upset the cache's bookkeeping for
        // the writes that follow.
        assertNull(missing.readBytes("nothing"));
        write(missing, "a");
        write(missing, "b");
        // The third 100-byte entry makes 300 bytes, so a is evicted, and the write must still
        // finish.
        writeWithin(missing, "c", 100);
        assertNull(missing.readBytes("a"));
        assertEquals(100, missing.readBytes("c").length);
    }
}
