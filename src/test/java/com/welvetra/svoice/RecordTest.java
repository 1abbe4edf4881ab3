/*
 * Tests recording on the voice tab: the runtime permission request, the seconds counter and the
 * wave while recording, discarding, and saving into the change-voice page. It also covers a
 * MediaRecorder that fails. Permissions are either answered by hand through answer or granted
 * ahead with grantPermissions. Time moves only through idle, so each counter check rests on the
 * idle times summed since the start click. FailingMicrophone replaces the MediaRecorder shadow for
 * one test only.
 */
package com.welvetra.svoice;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import com.welvetra.svoice.ui.main.MainActivity;
import com.welvetra.svoice.ui.voice.ChangeVoiceActivity;
import com.welvetra.svoice.ui.voice.VoiceRecorderPlayer;
import com.welvetra.svoice.util.CacheDirUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class RecordTest extends AppTest {
    /**
     * Order matters, because answer compares the requested array with this one element by element.
     */
    private static final String[] PERMISSIONS = {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

    /**
     * Checks that the latest request asked for exactly these three permissions, answers all of
     * them with the same result, and runs the posted work.
     */
    private static void answer(MainActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{result, result, result});
        idle(0);
    }

    /**
     * True if the wave redraws within 200 ms of clock time.
     */
    private static boolean waveMoves(View wave) {
        shadowOf(wave).clearWasInvalidated();
        idle(200);
        return shadowOf(wave).wasInvalidated();
    }

    @Test
    public void recordingAsksForPermissionsAndStartsOnlyWhenGranted() {
        MainActivity activity = startMain();
        View panel = activity.findViewById(R.id.recordingPanel);
        click(activity.findViewById(R.id.startBtn));
        answer(activity, PERMISSION_DENIED);
        assertEquals(app.getString(R.string.no_permission), lastToast());
        assertEquals(View.GONE, panel.getVisibility());
        // A denied request starts no recording, so the recorder's path stays empty.
        assertEquals("", VoiceRecorderPlayer.getInstance(app).getRecordPath());

        // The platform takes one request at a time: the user's next answer comes on a new start.
        MainActivity again = startMain();
        click(again.findViewById(R.id.startBtn));
        answer(again, PERMISSION_GRANTED);
        assertEquals(View.VISIBLE, again.findViewById(R.id.recordingPanel).getVisibility());
    }

    @Test
    public void recordCountsSecondsAndSaveOpensTheChangeVoicePage() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = startMain();
        View start = activity.findViewById(R.id.startBtn);
        View panel = activity.findViewById(R.id.recordingPanel);
        View saveLayout = activity.findViewById(R.id.layoutSave);
        View wave = activity.findViewById(R.id.wave);
        TextView time = activity.findViewById(R.id.textTime);

        click(start);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, saveLayout.getVisibility());
        assertEquals(View.GONE, start.getVisibility());
        assertTrue(waveMoves(wave));
        idle(800);
        // The counter reads 00:01 after the 200 ms spent in waveMoves plus the 800 ms here, one
        // full second since start.
        assertEquals("00:01", time.getText().toString());
        idle(1000);
        assertEquals("00:02", time.getText().toString());

        // The empty button discards the take: panel and save row hide, start returns, the counter
        // resets and the wave stops.
        click(activity.findViewById(R.id.emptyImageBtn));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, saveLayout.getVisibility());
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals("00:00", time.getText().toString());
        assertFalse(waveMoves(wave));

        // A save before the first whole second opens nothing.
        click(start);
        idle(500);
        click(activity.findViewById(R.id.saveBtn));
        // After 500 ms no whole second has passed, so save only resets the panel and starts
        // nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, start.getVisibility());

        click(start);
        idle(3500);
        click(activity.findViewById(R.id.saveBtn));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangeVoiceActivity.class.getName(), intent.getComponent().getClassName());
        File recording = new File(intent.getStringExtra("voice_path"));
        assertEquals(new File(CacheDirUtil.subDir(app, "voice")), recording.getParentFile());
        // The recording sits in the voice folder, named by digits only with an .amr extension.
        assertTrue(recording.getName().matches("\\d+\\.amr"));
        // The 3.5 s idled is stored as 3000 ms.
        assertEquals(3000, intent.getLongExtra("voice_duration", 0));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals("00:00", time.getText().toString());
    }

    /** The microphone when it fails: stop throws when nothing was recorded, prepare while it is busy. */
    @Implements(MediaRecorder.class)
    public static class FailingMicrophone extends ShadowMediaRecorder {
        /**
         * Static, so it is shared with whatever instance Robolectric creates. The test raises it
         * only around the click that should fail.
         */
        static boolean busy;

        @Implementation
        @Override
        protected void prepare() {
            if (busy) {
                throw new IllegalStateException("busy");
            }
            super.prepare();
        }

        @Implementation
        @Override
        protected void stop() {
            // Throws on every call, so every stop in the test takes the failure path.
            throw new IllegalStateException("no valid audio data");
        }
    }

    @Test
    @Config(shadows = FailingMicrophone.class)
    public void aFailingMicrophoneIsReleasedAndABusyOneShowsNoRecording() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = startMain();
        View start = activity.findViewById(R.id.startBtn);
        click(start);
        // Reads the private recorder field so its shadow state can be checked after the discard.
        MediaRecorder microphone = ReflectionHelpers.getField(VoiceRecorderPlayer.getInstance(app), "recorder");
        click(activity.findViewById(R.id.emptyImageBtn));
        // Although stop threw, the recorder still reached the released state.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(microphone)).getState());

        FailingMicrophone.busy = true;
        click(start);
        // Lowered right after the click, so later prepares in this run succeed.
        FailingMicrophone.busy = false;
        assertEquals(View.GONE, activity.findViewById(R.id.recordingPanel).getVisibility());
        assertEquals(View.VISIBLE, start.getVisibility());
        // 1.5 s later the counter is still 00:00, so no timer runs for the failed start.
        idle(1500);
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.textTime)).getText().toString());
    }
}
