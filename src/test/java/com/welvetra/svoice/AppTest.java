/*
 * Shared base for Robolectric tests of the app. resetApp clears static singletons before each test
 * so no state carries over. The helpers start pages, click views, drain the main looper and wait
 * for background work. They also build fixture files: blank voice files, recordings whose decoded
 * samples are registered with the shadow extractor, and saved works the shadow media player can
 * play.
 */
package com.welvetra.svoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;

import com.welvetra.svoice.config.AgreementStore;
import com.welvetra.svoice.model.VoiceRecord;
import com.welvetra.svoice.storage.VoiceStorage;
import com.welvetra.svoice.ui.main.MainActivity;
import com.welvetra.svoice.ui.voice.VoiceRecorderPlayer;
import com.welvetra.svoice.util.CacheDirUtil;
import com.welvetra.svoice.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.microshow.aisound.AiSound;

/**
 * Runs the app in Robolectric. The app's singletons outlive a test, so each test starts them anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // Fields are set by name through reflection, so renaming any of them makes this fail when
        // the test runs.
        ReflectionHelpers.setStaticField(VoiceStorage.class, "instance", null);
        ReflectionHelpers.setStaticField(VoiceRecorderPlayer.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(ToastUtil.class, "toast", null);
        AiSound.close();
    }

    /** The app as a user starts it, with the agreement accepted. */
    protected MainActivity startMain() {
        // The agreement is stored before the page is built, so no agreement dialog appears.
        AgreementStore.setProtocolAgreed(app, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup posted to the main thread before the test inspects the page.
        idle(0);
        return activity;
    }

    /** Starts the activity that the given one asked for, as the system would. */
    protected <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the recorded intent targets a different class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the new page from that same intent, so its extras reach it.
        T next = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        return next;
    }

    protected static void idle(long millis) {
        // Runs main-looper tasks that fall due within the given time; 0 runs only those already
        // due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    protected static void click(View view) {
        // performClick returns false when the view has no click listener, which fails the test.
        assertTrue(view.performClick());
        idle(0);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for work on other threads, running what they post to the main thread. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms intervals, about 5 seconds, draining the main looper
        // between checks so callbacks posted from workers run. The final assert fails if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    protected File voiceFile(String name, int bytes) throws IOException {
        File file = new File(CacheDirUtil.subDir(app, "voice"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Content is all zeros; only the size matters.
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** A recording as the microphone leaves it; the decoder that Robolectric stands in gives these samples. */
    protected File recording(String path, short[] pcm) throws IOException {
        File amr = new File(path);
        try (FileOutputStream out = new FileOutputStream(amr)) {
            // The file holds only the AMR header; the samples the test expects come from the
            // shadow track registered below.
            out.write("#!AMR\n".getBytes());
        }
        // Samples are stored as little-endian 16-bit values, the layout of decoded PCM. Example:
        // the sample 1 becomes bytes 01 00.
        ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(pcm);
        // Registered under the file's path, so AmrConverter's setDataSource on that path finds an
        // 8000 Hz mono audio/3gpp track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat("audio/3gpp", 8000, 1), bytes.array());
        return amr;
    }

    /** A saved work whose file the media player can play for the given length. */
    protected VoiceRecord work(String name, long saveDate, int millis) throws IOException {
        VoiceRecord record = new VoiceRecord();
        record.setName(name);
        record.setFilePath(voiceFile(name, 64).getAbsolutePath());
        record.setDuration(millis);
        record.setSaveDate(saveDate);
        // The shadow player reports millis as the duration and uses no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getFilePath()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
        return record;
    }
}
