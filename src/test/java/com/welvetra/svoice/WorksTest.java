/*
 * Covers the works tab: listing what VoiceStorage holds, playing a work, the per-row action sheet
 * (play, share, cancel, delete) and reading the list back from storage. save writes records
 * straight to storage. The tab reloads when it is shown again or when a VoiceWorksUpdateEvent is
 * posted on the default EventBus. showWorks must run first in each test, because it sets activity,
 * which loading and openSheet read.
 */
package com.welvetra.svoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvetra.svoice.model.VoiceRecord;
import com.welvetra.svoice.model.event.VoiceWorksUpdateEvent;
import com.welvetra.svoice.storage.VoiceStorage;
import com.welvetra.svoice.ui.main.MainActivity;
import com.welvetra.svoice.ui.voice.VoiceRecorderPlayer;
import com.welvetra.svoice.ui.works.VoiceHandleDialog;
import com.welvetra.svoice.util.FileUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WorksTest extends AppTest {
    private MainActivity activity;

    private void save(VoiceRecord... records) {
        // Copies into an ArrayList because Arrays.asList is fixed-size. The order given is the
        // order the tab lists.
        VoiceStorage.getInstance(app).saveVoiceList(new ArrayList<>(Arrays.asList(records)));
    }

    private RecyclerView showWorks() {
        activity = startMain();
        click(activity.findViewById(R.id.nav_button_works));
        // Lets the list load before it is read.
        idle(500);
        return activity.findViewById(R.id.works_recycler);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View loading() {
        return activity.findViewById(R.id.works_loading);
    }

    private boolean playing() {
        return VoiceRecorderPlayer.getInstance(app).isPlaying();
    }

    @Test
    public void listsTheSavedWorksEachTimeTheTabShows() throws Exception {
        RecyclerView list = showWorks();
        assertEquals(View.VISIBLE, loading().getVisibility());
        assertEquals("暂无数据", ((TextView) loading().findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, loading().findViewById(R.id.img).getVisibility());

        // Saved while the tab is already showing, so nothing appears until the tab is left and
        // shown again.
        save(work("大叔_2.wav", 1700000000000L + 60000, 65000), work("原声_1.wav", 1700000000000L, 5000));
        click(activity.findViewById(R.id.nav_button_voice));
        click(activity.findViewById(R.id.nav_button_works));
        idle(500);
        assertEquals(View.GONE, loading().getVisibility());
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("大叔_2.wav", text(first, R.id.baseItem_name));
        assertTrue(text(first, R.id.baseItem_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // 65000 ms is shown as 01:05, minutes and seconds.
        assertEquals("时长：01:05", text(first, R.id.baseItem_duration));
        assertEquals("原声_1.wav", text(list.getChildAt(1), R.id.baseItem_name));

        save(work("新作_3.wav", 1700000120000L, 1000));
        // Posting the update reloads the list without a tab switch, and the single new work
        // replaces both old rows.
        EventBus.getDefault().post(new VoiceWorksUpdateEvent());
        idle(0);
        assertEquals(1, list.getChildCount());
        assertEquals("新作_3.wav", text(list.getChildAt(0), R.id.baseItem_name));
    }

    @Test
    public void tappingAWorkPlaysItAndLeavingTheTabStopsIt() throws Exception {
        VoiceRecord record = work("原声_1.wav", 1700000000000L, 3000);
        save(record);
        RecyclerView list = showWorks();
        click(list.getChildAt(0));
        assertTrue(playing());
        idle(1000);
        // After one idled second, the player's elapsed count reads 2.
        assertEquals(2, VoiceRecorderPlayer.getInstance(app).getElapsedSeconds());

        click(activity.findViewById(R.id.nav_button_mine));
        assertFalse(playing());
    }

    private VoiceHandleDialog openSheet(RecyclerView list) {
        click(list.getChildAt(0).findViewById(R.id.baseItem_more));
        // The sheet is looked up by its fragment tag, and its dialog must be showing.
        VoiceHandleDialog sheet = (VoiceHandleDialog) activity.getSupportFragmentManager().findFragmentByTag("VoiceHandleDialog");
        assertTrue(sheet.getDialog().isShowing());
        return sheet;
    }

    @Test
    public void theSheetPlaysSharesAndCancels() throws Exception {
        VoiceRecord record = work("萝莉_1.wav", 1700000000000L, 3000);
        save(record);
        RecyclerView list = showWorks();

        VoiceHandleDialog sheet = openSheet(list);
        click(sheet.getDialog().findViewById(R.id.base_voice_play));
        assertTrue(playing());
        // The action dismisses the sheet, leaving getDialog null, so each later step opens the
        // sheet again.
        assertNull(sheet.getDialog());

        sheet = openSheet(list);
        click(sheet.getDialog().findViewById(R.id.base_voice_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/x-wav", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The non-ASCII file name appears percent-encoded in the provider URI.
        assertEquals("content://com.welvetra.svoice.fileprovider/voice/%E8%90%9D%E8%8E%89_1.wav", uri.toString());
        // A context outside an activity shares too.
        FileUtil.shareFile(app, record.getFilePath());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        sheet = openSheet(list);
        click(sheet.getDialog().findViewById(R.id.base_voice_cancel));
        assertNull(sheet.getDialog());
        // Cancel keeps both the file and the stored record.
        assertTrue(new File(record.getFilePath()).exists());
        assertEquals(1, VoiceStorage.getInstance(app).getVoiceList().size());

        // With the file removed, share shows an error toast and starts no chooser.
        new File(record.getFilePath()).delete();
        sheet = openSheet(list);
        click(sheet.getDialog().findViewById(R.id.base_voice_share));
        assertEquals("分享文件不存在", lastToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesTheWorkAndItsFile() throws Exception {
        VoiceRecord kept = work("原声_1.wav", 1700000000000L, 3000);
        VoiceRecord gone = work("大叔_2.wav", 1700000060000L, 4000);
        // gone is listed first, so the sheet opened on row 0 acts on it.
        save(gone, kept);
        RecyclerView list = showWorks();

        click(openSheet(list).getDialog().findViewById(R.id.base_voice_delete));
        assertFalse(new File(gone.getFilePath()).exists());
        assertEquals(1, list.getChildCount());
        assertEquals("原声_1.wav", text(list.getChildAt(0), R.id.baseItem_name));
        // A new VoiceStorage instance reads what was written, independent of the shared instance.
        List<VoiceRecord> stored = new VoiceStorage(app).getVoiceList();
        assertEquals(1, stored.size());
        assertEquals(kept.getFilePath(), stored.get(0).getFilePath());

        click(openSheet(list).getDialog().findViewById(R.id.base_voice_delete));
        idle(500);
        // Deleting the last row brings back the empty state.
        assertEquals(View.VISIBLE, loading().getVisibility());
        assertEquals("暂无数据", ((TextView) loading().findViewById(R.id.text)).getText().toString());

        // Deleting the last work while the overlay still fades out leaves the empty state showing.
        save(kept);
        EventBus.getDefault().post(new VoiceWorksUpdateEvent());
        idle(500);
        VoiceHandleDialog sheet = openSheet(list);
        // Frames now wait for the clock, so the fade-out still runs when the sheet deletes.
        ShadowChoreographer.setPaused(true);
        EventBus.getDefault().post(new VoiceWorksUpdateEvent());
        // The update and the delete are both queued before any frame runs. After 500 ms, the empty
        // state must still be visible.
        sheet.getDialog().findViewById(R.id.base_voice_delete).performClick();
        idle(100);
        idle(400);
        assertEquals(View.VISIBLE, loading().getVisibility());
    }

    @Test
    public void savedWorksAreReadBackOnTheNextStart() throws Exception {
        VoiceRecord record = work("空灵_1.wav", 1700000000000L, 2000);
        save(record);
        // A fresh VoiceStorage reads back every stored field: name, path, duration and save date.
        List<VoiceRecord> read = new VoiceStorage(app).getVoiceList();
        assertEquals(1, read.size());
        assertEquals("空灵_1.wav", read.get(0).getName());
        assertEquals(record.getFilePath(), read.get(0).getFilePath());
        assertEquals(2000, read.get(0).getDuration());
        assertEquals(1700000000000L, read.get(0).getSaveDate());
    }
}
