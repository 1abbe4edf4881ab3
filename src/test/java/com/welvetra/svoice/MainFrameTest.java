/*
 * Checks MainActivity's bottom navigation and its back-to-exit rule. Each NavigationButton holds
 * one fragment, created on first selection and afterwards only hidden or shown. After all tabs are
 * visited, the activity is expected to hold three fragments. Back must be pressed twice within the
 * exit window to finish the activity; a press after the window has passed counts as a new first
 * press.
 */
package com.welvetra.svoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.welvetra.svoice.ui.main.MainActivity;
import com.welvetra.svoice.ui.main.nav.NavigationButton;
import com.welvetra.svoice.ui.mine.MineFragment;
import com.welvetra.svoice.ui.voice.VoiceFragment;
import com.welvetra.svoice.ui.works.WorksFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainFrameTest extends AppTest {

    @Test
    public void tabsSwitchFragmentsThatAreMadeOnce() {
        MainActivity activity = startMain();
        NavigationButton voice = activity.findViewById(R.id.nav_button_voice);
        NavigationButton works = activity.findViewById(R.id.nav_button_works);
        NavigationButton mine = activity.findViewById(R.id.nav_button_mine);
        assertTrue(voice.isSelected());
        assertTrue(voice.getFragment() instanceof VoiceFragment);
        assertTrue(voice.getFragment().isVisible());

        click(works);
        assertTrue(works.isSelected());
        assertFalse(voice.isSelected());
        assertTrue(works.getFragment() instanceof WorksFragment);
        assertTrue(voice.getFragment().isHidden());
        assertTrue(works.getFragment().isVisible());

        click(mine);
        assertTrue(mine.getFragment() instanceof MineFragment);
        Fragment voiceFragment = voice.getFragment();
        click(voice);
        // The same instance comes back, so the fragment is reused rather than recreated.
        assertSame(voiceFragment, voice.getFragment());
        assertTrue(voiceFragment.isVisible());
        assertTrue(mine.getFragment().isHidden());
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());

        // Tapping the tab that is already selected keeps it selected and visible.
        click(voice);
        assertTrue(voice.isSelected());
        assertTrue(voiceFragment.isVisible());
    }

    /**
     * Sends a full press, down then up, runs the posted work, and reports whether the activity has
     * started finishing.
     */
    private static boolean pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
        return activity.isFinishing();
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws InterruptedException {
        MainActivity activity = startMain();
        String hint = app.getString(R.string.str_confirm_exit);
        // The first press only shows the confirm-exit hint and keeps the activity running.
        assertFalse(pressBack(activity));
        assertEquals(hint, lastToast());

        // The app reads the wall clock.
        Thread.sleep(2100);
        // After 2.1 s the earlier press no longer counts, so this one shows a second toast instead
        // of leaving.
        assertFalse(pressBack(activity));
        assertEquals(2, ShadowToast.shownToastCount());

        // Pressed right after the previous press, inside the window, so the activity finishes.
        assertTrue(pressBack(activity));
    }
}
