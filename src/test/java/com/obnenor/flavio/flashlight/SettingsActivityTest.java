/*
 * Unchecks lightStop in the popup, then opens SettingsActivity through "more". It checks that the
 * check boxes show the same stored values, and that turning on lightStart there lights the torch
 * once back in MainActivity.
 */
package com.obnenor.flavio.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Launcher phone = new Launcher();

    @Test
    public void moreSettingsShowAndSaveMainActivitysPreferences() throws Exception {
        phone.setUp(true, 80);
        phone.launch(false);
        phone.step("settingsImage");
        phone.step("lightStop");
        phone.step("more");
        SettingsActivity settings = (SettingsActivity) phone.top().get();
        StringBuilder checks = new StringBuilder();
        for (int id : new int[] {R.id.lightStart, R.id.lightStop, R.id.sound}) {
            checks.append(((CheckBox) settings.findViewById(id)).isChecked() ? 'x' : '-');
        }
        // The order is lightStart, lightStop, sound, so "--x" shows the popup's change to
        // lightStop and the stored values of the other two.
        assertEquals("--x", checks.toString());
        // Back resumes MainActivity, which starts the service in torch mode, so a value saved in
        // SettingsActivity takes effect on return.
        phone.step("lightStart");
        phone.step("back");
        assertTrue(phone.top().get() instanceof MainActivity);
        assertTrue(phone.torchOn);
        assertEquals("torch", phone.serviceMode);
    }
}
