/*
 * Drives the change-voice page end to end under Robolectric. A two-second recording is made on the
 * voice tab, and its saved path is handed to recording together with the synthetic sine PCM. The
 * page is then opened from the intent that MainActivity started. Every AudioTrack write is summed
 * per track into played through a shadow listener, so play can compare the bytes each effect sends
 * to the speaker against the 16000 bytes of the plain voice. The listener is registered per test
 * in recordAndOpen and removed in unplug. Saving is checked through the loading dialog, the toast,
 * the voice folder and VoiceStorage's list.
 */
package com.welvetra.svoice;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.AudioTrack;
import android.view.View;

import com.welvetra.svoice.model.VoiceRecord;
import com.welvetra.svoice.storage.VoiceStorage;
import com.welvetra.svoice.ui.main.MainActivity;
import com.welvetra.svoice.ui.voice.ChangeVoiceActivity;
import com.welvetra.svoice.util.CacheDirUtil;
import com.welvetra.svoice.widgets.LoadingDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.microshow.aisound.AiSound;

public class ChangeVoiceTest extends AppTest {
    /**
     * 8000 16-bit samples, so playing them unchanged writes PCM.length * 2 = 16000 bytes.
     */
    private static final short[] PCM = new short[8000];
    /**
     * Total bytes written to each AudioTrack. merge adds each write's length to that track's
     * running sum, so a single entry means every write went to one track.
     */
    private final Map<AudioTrack, Integer> played = new HashMap<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker =
            (track, data, format) -> played.merge(track, data.length, Integer::sum);

    static {
        // A sine of amplitude 6000 that advances 0.25 radians per sample. For example, PCM[1] =
        // (short) (6000 * sin(0.25)) = 1484, and the peak stays inside the short range.
        for (int i = 0; i < PCM.length; i++) {
            PCM[i] = (short) (6000 * Math.sin(i / 4.0));
        }
    }

    @After
    public void unplug() {
        // ShadowAudioTrack keeps its listeners in a static registry, so without this removal one
        // test's speaker would keep counting in the next test.
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    /**
     * Records two seconds on the voice tab and saves, which opens the change-voice page; a
     * recording that is not decodable has no track for the decoder.
     */
    private ChangeVoiceActivity recordAndOpen(boolean decodable) throws Exception {
        // All three permissions are granted up front, so the start click records without waiting
        // for a permission answer.
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        MainActivity main = startMain();
        click(main.findViewById(R.id.startBtn));
        idle(2500);
        click(main.findViewById(R.id.saveBtn));
        // peekNextStartedActivity leaves the intent queued, so startNext below can still open the
        // page it names.
        recording(shadowOf(main).peekNextStartedActivity().getStringExtra("voice_path"), PCM);
        // The reset comes after recording, so whatever the decoder had for this file up to here is
        // dropped.
        if (!decodable) {
            ShadowMediaExtractor.reset();
        }
        // The listener is added only now, so the counted bytes come from the change-voice page and
        // not from anything played while recording.
        ShadowAudioTrack.addAudioDataListener(speaker);
        return startNext(main, ChangeVoiceActivity.class);
    }

    /**
     * Returns the byte count of the single track that played the chosen option. Before that, it
     * checks that the wave redraws while AiSound plays and goes still once playback is over.
     */
    private int play(ChangeVoiceActivity page, int option, int marker) throws Exception {
        played.clear();
        click(page.findViewById(option));
        for (int id : new int[]{R.id.selOriginal, R.id.selMore, R.id.selFan, R.id.selBigUncle, R.id.selLoli, R.id.selScary}) {
            // Exactly one of the six markers is visible: the one passed as marker.
            assertEquals(id == marker, page.findViewById(id).getVisibility() == View.VISIBLE);
        }
        View wave = page.findViewById(R.id.wave);
        shadowOf(wave).clearWasInvalidated();
        idle(100);
        assertTrue(shadowOf(wave).wasInvalidated());
        // After playback ends, a further second passes before the 200 ms window in which no redraw
        // may happen.
        waitFor(() -> !AiSound.isPlay());
        idle(1000);
        shadowOf(wave).clearWasInvalidated();
        idle(200);
        assertFalse(shadowOf(wave).wasInvalidated());
        // Each play must use a single track, so the returned value is the whole output of that
        // effect.
        assertEquals(1, played.size());
        return played.values().iterator().next();
    }

    /** The first of the saved works, which number count: the label's file in the voice folder. */
    private VoiceRecord newestWork(int count, String label) {
        List<VoiceRecord> works = VoiceStorage.getInstance(app).getVoiceList();
        assertEquals(count, works.size());
        VoiceRecord work = works.get(0);
        // The name is the label, an underscore and a 13-digit millisecond timestamp, such as
        // label_1700000000000.wav.
        assertTrue(work.getName().matches(label + "_\\d{13}\\.wav"));
        assertEquals(new File(CacheDirUtil.subDir(app, "voice"), work.getName()).getPath(), work.getFilePath());
        return work;
    }

    @Test
    public void eachOptionShowsItsMarkerAndPlaysTheRecordingWithItsEffect() throws Exception {
        ChangeVoiceActivity page = recordAndOpen(true);
        // This option shows the selOriginal marker, and its output equals the 16000 bytes of the
        // unchanged PCM.
        int original = play(page, R.id.content_half, R.id.selOriginal);
        assertEquals(PCM.length * 2, original);
        // Playing leaves exactly one .wav in the voice folder. The count is checked again after
        // all six options, so no effect adds a file.
        File folder = new File(CacheDirUtil.subDir(app, "voice"));
        String[] files = folder.list();
        assertEquals(1, files.length);
        assertTrue(files[0].endsWith(".wav"));

        // Only the direction of each change is checked: more-low and fantastic send fewer bytes
        // than the original, big-uncle and scary send more. The ultrasonic option is checked only
        // through play's marker and single-track assertions.
        assertTrue(play(page, R.id.content_more_low, R.id.selMore) < original);
        assertTrue(play(page, R.id.layoutBigUncle, R.id.selBigUncle) > original);
        assertTrue(play(page, R.id.layoutFantastic, R.id.selFan) < original);
        play(page, R.id.layoutUltrasonic, R.id.selLoli);
        assertTrue(play(page, R.id.layoutScary, R.id.selScary) > original);
        assertEquals(1, folder.list().length);
    }

    @Test
    public void saveWritesTheEffectIntoTheVoiceFolderAndAddsTheWork() throws Exception {
        ChangeVoiceActivity page = recordAndOpen(true);
        play(page, R.id.layoutBigUncle, R.id.selBigUncle);
        // Taken before the tap, so the stored save date can be bounded from below.
        long before = System.currentTimeMillis();
        assertTrue(page.findViewById(R.id.btnSave).performClick());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        assertTrue(loading.isShowing());
        // The loading dialog must already be hidden once the toast has appeared.
        waitFor(() -> "保存成功".equals(lastToast()));
        assertFalse(loading.isShowing());

        VoiceRecord work = newestWork(1, "大叔");
        File saved = new File(work.getFilePath());
        // 44 is the size of a canonical WAV header. The audio data that remains is longer than the
        // 16000 bytes of the plain recording.
        assertTrue(saved.length() - 44 > PCM.length * 2);
        // The 2.5 seconds idled while recording are stored as 2000 ms.
        assertEquals(2000, work.getDuration());
        assertTrue(work.getSaveDate() >= before);
    }

    @Test
    public void saveWithNoEffectTappedAddsTheOriginalVoiceAtTheTop() throws Exception {
        // One earlier work is stored first. A count of two with the new work at index 0 therefore
        // shows that the save places it ahead of older works.
        List<VoiceRecord> earlier = new ArrayList<>();
        earlier.add(work("大叔_1700000000000.wav", 1700000000000L, 1000));
        VoiceStorage.getInstance(app).saveVoiceList(earlier);
        ChangeVoiceActivity page = recordAndOpen(true);
        click(page.findViewById(R.id.btnSave));
        waitFor(() -> "保存成功".equals(lastToast()));

        byte[] data = Files.readAllBytes(new File(newestWork(2, "原声").getFilePath()).toPath());
        // Skips the 44-byte header and reads the rest as little-endian 16-bit samples. With no
        // effect tapped, they must equal PCM sample for sample.
        short[] samples = new short[(data.length - 44) / 2];
        ByteBuffer.wrap(data, 44, data.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        assertArrayEquals(PCM, samples);
    }

    @Test
    public void anUndecodableRecordingShowsTheErrorAndAddsNothing() throws Exception {
        ChangeVoiceActivity page = recordAndOpen(false);
        click(page.findViewById(R.id.btnSave));
        waitFor(() -> lastToast() != null && lastToast().startsWith("出错了: "));
        // getVoiceList still returns null, so the failed save stored no list at all.
        assertNull(VoiceStorage.getInstance(app).getVoiceList());
    }
}
