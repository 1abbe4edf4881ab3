/*
 * Tests the first start of the app: the agreement dialog over the main page, what agree and cancel
 * do, and the two links in its text. firstStart builds and sets up MainActivity, then runs the
 * main-thread work it queued. agreement looks the dialog up by its fragment tag and gives null
 * when no such fragment exists.
 */
package com.welvetra.svoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.welvetra.svoice.config.AgreementStore;
import com.welvetra.svoice.storage.VoiceStorage;
import com.welvetra.svoice.ui.WebEmbedActivity;
import com.welvetra.svoice.ui.main.MainActivity;
import com.welvetra.svoice.widgets.ArgumentDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTest {

    private MainActivity firstStart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return activity;
    }

    private static Dialog agreement(MainActivity activity) {
        ArgumentDialog fragment = (ArgumentDialog) activity.getSupportFragmentManager().findFragmentByTag("argument");
        return fragment == null ? null : fragment.getDialog();
    }

    @Test
    public void firstStartAsksForTheAgreementOverTheVoiceTabAndAgreeGoesOn() {
        MainActivity activity = firstStart();
        Dialog dialog = agreement(activity);
        assertTrue(dialog.isShowing());
        // The voice tab's start button is already shown beneath the dialog.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startBtn).getVisibility());

        click(dialog.findViewById(R.id.dialog_agree));
        assertFalse(dialog.isShowing());
        assertTrue(AgreementStore.isProtocolAgreed(app));
        // Agreeing also creates the voice storage singleton that resetApp cleared.
        assertNotNull(VoiceStorage.peekInstance());
        assertFalse(activity.isFinishing());
        click(activity.findViewById(R.id.nav_button_works));
        // The page stays usable after agreeing: the works tab can be selected.
        assertTrue(activity.findViewById(R.id.nav_button_works).isSelected());

        // A second start in the same test finds the agreement stored and shows no dialog.
        assertNull(agreement(firstStart()));
    }

    @Test
    public void declineLeavesTheApp() {
        MainActivity activity = firstStart();
        click(agreement(activity).findViewById(R.id.dialog_cancel));
        // Declining finishes the page and stores no agreement.
        assertTrue(activity.isFinishing());
        assertFalse(AgreementStore.isProtocolAgreed(app));
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        MainActivity activity = firstStart();
        TextView content = agreement(activity).findViewById(R.id.dialog_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The dialog text holds exactly two clickable spans, which are checked in text order
        // against the expected title and address.
        assertEquals(2, links.length);
        String[][] expected = {{"用户服务协议", "http://app.example/voiceweb/useragreement.html"},
                {"隐私政策", "http://app.example/voiceweb/privacy.html"}};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(content);
            // Each click must start WebEmbedActivity with the two extras that page reads.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebEmbedActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(expected[i][0], intent.getStringExtra("webTitle"));
            assertEquals(expected[i][1], intent.getStringExtra("targetUrl"));
        }
    }
}
