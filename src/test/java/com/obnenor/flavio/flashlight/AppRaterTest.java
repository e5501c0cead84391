/*
 * Checks the rating prompt of AppRater: on which launch it appears, what its three buttons do to
 * later launches, and what "rate now" opens. The first test drives the whole app through Launcher,
 * where each "relaunch" step counts as a launch. The other two call AppRater directly, with a
 * SettingsActivity as the context. They read the prompt through ShadowDialog's latest dialog.
 */
package com.obnenor.flavio.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    @Test
    public void thirdLaunchAsksForARatingAndRateNowOpensTheStore() throws Exception {
        Launcher phone = new Launcher();
        // The launch here is the first, and each relaunch adds one. The prompt is absent after the
        // second and present after the third.
        phone.setUp(true, 80);
        phone.launch(false);
        phone.step("relaunch");
        assertNull(phone.dialog());
        phone.step("relaunch");
        assertNotNull(phone.dialog());
        // Rate now opens the store page as a VIEW intent for another app, which settle records in
        // opened. The relaunch after it shows no prompt, so the choice is kept.
        phone.step("btnRateNow");
        assertEquals(List.of("android.intent.action.VIEW market://details?id=com.obnenor.flavio.flashlight"), phone.opened);
        phone.step("relaunch");
        assertNull(phone.dialog());
    }

    @Test
    public void promptWaitsForTheThirdLaunchAndRemindMeKeepsIt() {
        Activity context = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Launch counts persist between calls within the test, so only the third call shows a
        // dialog.
        AppRater.app_launched(context);
        AppRater.app_launched(context);
        assertNull(ShadowDialog.getLatestDialog());
        AppRater.app_launched(context);
        Dialog first = ShadowDialog.getLatestDialog();
        // Remind me closes the prompt but lets the very next launch show a new dialog instance. No
        // thanks ends it: the next launch shows no new dialog, and the old one stays closed.
        first.findViewById(R.id.btnRemindMe).performClick();
        AppRater.app_launched(context);
        Dialog reminded = ShadowDialog.getLatestDialog();
        assertNotSame(first, reminded);
        assertTrue(reminded.isShowing());
        reminded.findViewById(R.id.btnNoRate).performClick();
        AppRater.app_launched(context);
        assertSame(reminded, ShadowDialog.getLatestDialog());
        assertFalse(reminded.isShowing());
    }

    @Test
    public void rateNowWithoutAStoreAppClosesThePrompt() {
        Activity context = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, as on
        // a phone without a store app. The prompt must still close.
        shadowOf(context.getApplication()).checkActivities(true);
        AppRater.showRateDialog(context, null, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnRateNow).performClick();
        assertFalse(dialog.isShowing());
    }
}
