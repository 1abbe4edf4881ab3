/*
 * Checks VoiceRecorderPlayer's recording and playback timers against the app that AppTest
 * provides. The listener that recorder() installs turns each callback into a string in the shared
 * heard list. Each test then compares the exact event sequence: start, one entry per elapsed
 * second, and a stop line carrying success, total seconds and path. The recording test expects the
 * ticks to count up, and a recording stopped at once to report failure with zero seconds and a
 * null path. The playback test expects getElapsedSeconds to count down over a three-second work
 * until playing ends.
 */
package com.welvetra.svoice.ui.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvetra.svoice.AppTest;
import com.welvetra.svoice.util.CacheDirUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class VoiceRecorderPlayerTest extends AppTest {
    /**
     * Events in order of arrival. The recording test clears this list between its two recordings
     * because the listener keeps appending to it.
     */
    private final List<String> heard = new ArrayList<>();

    private VoiceRecorderPlayer recorder() {
        VoiceRecorderPlayer recorder = VoiceRecorderPlayer.getInstance(app);
        recorder.setRecordListener(new VoiceRecorderPlayer.RecordListener() {
            @Override
            public void onRecordStart() {
                heard.add("start");
            }

            @Override
            public void onRecordProgress(int elapsed) {
                // Ticks are stored as bare numbers, so three seconds of recording read as "1",
                // "2", "3".
                heard.add(String.valueOf(elapsed));
            }

            @Override
            public void onRecordStop(boolean succeed, int totalSeconds, String targetPath) {
                // For example "stop true 3 <path>", or "stop false 0 null" when the recording
                // fails.
                heard.add("stop " + succeed + " " + totalSeconds + " " + targetPath);
            }
        });
        return recorder;
    }

    @Test
    public void ticksCountUpWhileRecordingAndAShortRecordingFails() {
        VoiceRecorderPlayer recorder = recorder();
        String folder = CacheDirUtil.subDir(app, "voice");
        recorder.startRecordTo(folder);
        // Three one-second idles are expected to yield exactly the ticks 1, 2 and 3.
        for (int i = 0; i < 3; i++) {
            idle(1000);
        }
        // The path is taken before stopRecord and must lie under the voice folder with an .amr
        // ending.
        String path = recorder.getRecordPath();
        assertTrue(path.startsWith(folder) && path.endsWith(".amr"));
        recorder.stopRecord();
        // The stop event is checked only after a further idle, so it may arrive after stopRecord
        // returns.
        idle(2000);
        // No "4" tick is allowed despite the two idle seconds after stopping, so ticks must end
        // when recording stops.
        assertEquals(List.of("start", "1", "2", "3", "stop true 3 " + path), heard);

        heard.clear();
        recorder.startRecordTo(folder);
        // Stopping straight after starting, with no idle in between, must report failure, zero
        // seconds and a null path at once.
        recorder.stopRecord();
        assertEquals(List.of("start", "stop false 0 null"), heard);
    }

    @Test
    public void playbackCountsDownTheSecondsLeft() throws Exception {
        VoiceRecorderPlayer player = VoiceRecorderPlayer.getInstance(app);
        // The assertions below treat this work as three seconds long.
        player.playFile(work("原声_1.wav", 1700000000000L, 3000).getFilePath());
        assertTrue(player.isPlaying());
        // Although the method is named getElapsedSeconds, it is expected to give the seconds left:
        // 3 at the start, then 2, then 1.
        assertEquals(3, player.getElapsedSeconds());
        idle(1000);
        assertEquals(2, player.getElapsedSeconds());
        idle(1000);
        assertEquals(1, player.getElapsedSeconds());
        idle(1000);
        // After the third second, playback must have ended.
        assertFalse(player.isPlaying());
    }
}
