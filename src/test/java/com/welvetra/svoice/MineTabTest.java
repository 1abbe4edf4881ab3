/*
 * Exercises the mine tab of MainActivity: the cache size and clearing, the overlay permission
 * switch, the upgrade check, the feedback page, and the about page with its two policy pages. The
 * write helper plants cache files in the webview dir, the image cache and CacheDirUtil's cache dir
 * before the tab opens. The size the tab computes can then be checked against their sum. Each page
 * is reached by clicking a row and handing the started intent to startNext.
 */
package com.welvetra.svoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.welvetra.svoice.ui.WebEmbedActivity;
import com.welvetra.svoice.ui.main.MainActivity;
import com.welvetra.svoice.ui.mine.AboutUsActivity;
import com.welvetra.svoice.ui.mine.FeedbackActivity;
import com.welvetra.svoice.util.CacheDirUtil;
import com.welvetra.svoice.widgets.LoadingDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MineTabTest extends AppTest {

    private MainActivity startMine() {
        MainActivity activity = startMain();
        click(activity.findViewById(R.id.nav_button_mine));
        return activity;
    }

    /**
     * Creates dir if needed and fills the named file with the given number of zero bytes,
     * replacing any earlier content.
     */
    private static File write(File dir, String name, int bytes) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void showsAndClearsTheCache() throws Exception {
        // 1000 + 1560 + 10 = 2570 bytes, which shows as 2.5 KB because 2570 / 1024 ≈ 2.51.
        File web = write(app.getDir("webview", Context.MODE_PRIVATE), "page", 1000);
        File image = write(new File(app.getCacheDir(), "image_cache/small"), "icon", 1560);
        File cache = new File(CacheDirUtil.cacheDir(app));
        write(cache, "temp", 10);
        MainActivity activity = startMine();
        TextView size = activity.findViewById(R.id.tvCacheSize);
        // The size label is filled in after the tab shows, so the test waits for it rather than
        // reading it once.
        waitFor(() -> "2.5 KB".contentEquals(size.getText()));

        // performClick returns true only when the row has a click listener.
        assertTrue(activity.findViewById(R.id.rlClearCache).performClick());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        assertTrue(loading.isShowing());
        waitFor(() -> "0 B".contentEquals(size.getText()));
        assertEquals("缓存清理成功", lastToast());
        assertFalse(loading.isShowing());
        // All three planted files are gone, and so is the cache dir itself.
        assertFalse(web.exists() || image.exists() || cache.exists());
    }

    @Test
    public void overlaySwitchShowsThePermissionAndAPressOpensItsSettings() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Sets the overlay app op to errored for this uid and package, so the switch starts
        // unchecked.
        shadowOf(ops).setMode("android:system_alert_window", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = startMine();
        Switch overlay = activity.findViewById(R.id.swOverlay);
        assertFalse(overlay.isChecked());
        // A checked change made without a press starts nothing. Only the pressed toggle below
        // opens the overlay settings screen.
        overlay.setChecked(true);
        assertNull(shadowOf(activity).getNextStartedActivity());

        overlay.setChecked(false);
        overlay.setPressed(true);
        overlay.toggle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        // With the op now allowed, leaving the tab and coming back re-reads it and checks the
        // switch, even though it was just set unchecked.
        shadowOf(ops).setMode("android:system_alert_window", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        overlay.setPressed(false);
        overlay.setChecked(false);
        click(activity.findViewById(R.id.nav_button_voice));
        click(activity.findViewById(R.id.nav_button_mine));
        assertTrue(overlay.isChecked());

        click(activity.findViewById(R.id.tvUpgrade));
        assertEquals("当前已是最新版本哦~", lastToast());
    }

    @Test
    public void feedbackSubmitsOnlyWithText() {
        MainActivity activity = startMine();
        click(activity.findViewById(R.id.rlFeedback));
        FeedbackActivity feedback = startNext(activity, FeedbackActivity.class);
        TextView submit = feedback.findViewById(R.id.tvSubmit);
        EditText content = feedback.findViewById(R.id.etContent);
        // Submit is enabled only while the content is non-empty, and it turns off again when the
        // text is cleared.
        assertFalse(submit.isEnabled());
        content.setText("录音很好用");
        assertTrue(submit.isEnabled());
        content.setText("");
        assertFalse(submit.isEnabled());

        content.setText("希望多些音效");
        // Submitting shows its toast and finishes the feedback page.
        click(submit);
        assertEquals("感谢您的反馈", lastToast());
        assertTrue(feedback.isFinishing());

        click(activity.findViewById(R.id.rlFeedback));
        FeedbackActivity again = startNext(activity, FeedbackActivity.class);
        click(again.findViewById(R.id.ivBack));
        assertTrue(again.isFinishing());
    }

    /**
     * Opens the page behind the given row and checks the text in its title bar and the URL last
     * loaded into its WebView.
     */
    private WebEmbedActivity openPage(AboutUsActivity about, int row, String title, String url) {
        click(about.findViewById(row));
        WebEmbedActivity page = startNext(about, WebEmbedActivity.class);
        assertEquals(title, ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        return page;
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePolicies() {
        MainActivity activity = startMine();
        click(activity.findViewById(R.id.rlAbout));
        AboutUsActivity about = startNext(activity, AboutUsActivity.class);
        assertEquals("v1.0.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());

        WebEmbedActivity page = openPage(about, R.id.tvProtocol, "用户服务协议", "http://voice.example/voiceweb/useragreement.html");
        // The back icon finishes the first policy page, and the about page can still open the
        // second one.
        click(page.findViewById(R.id.ivBack));
        assertTrue(page.isFinishing());
        openPage(about, R.id.tvPrivacy, "隐私政策", "http://voice.example/voiceweb/privacy.html");

        click(about.findViewById(R.id.ivBack));
        assertTrue(about.isFinishing());
    }
}
