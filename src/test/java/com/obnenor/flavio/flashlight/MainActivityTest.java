/*
 * Tests each job of MainActivity through a Launcher phone. start sets up the device with or
 * without flash and at a battery level, launches the app and keeps the first MainActivity. Steps
 * then tap views or leave and return. Assertions read the torch callback's state, the service
 * mode, icon resource names, tints, the keep-screen-on flag and the background colour.
 */
package com.obnenor.flavio.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of MainActivity, driven as the start command drives the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Launcher phone = new Launcher();
    private MainActivity activity;

    private void start(boolean flash, int battery) throws Exception {
        phone.setUp(flash, battery);
        phone.launch(false);
        activity = (MainActivity) phone.top().get();
    }

    private String image(int id) {
        return phone.image(activity.findViewById(id));
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private int background() {
        // Assumes the background view's background is a ColorDrawable.
        return ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor();
    }

    @Test
    public void launchIsFullScreenAndShowsTheBatteryLevel() throws Exception {
        start(true, 25);
        assertTrue(activity.getApplication() instanceof AnalyticsApplication);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNotNull(activity.referrerClient);
        assertEquals("batteryempty", image(R.id.batteryImage));
        assertEquals("25%", ((TextView) activity.findViewById(R.id.txtCharge)).getText().toString());
        // Traced thresholds: 25 shows batteryempty, 26 and 75 show batteryhalf, and 76 shows
        // battery.
        int[] levels = {26, 75, 76};
        String[] icons = {"batteryhalf", "batteryhalf", "battery"};
        for (int i = 0; i < levels.length; i++) {
            activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", levels[i]));
            phone.settle();
            assertEquals(icons[i], image(R.id.batteryImage));
        }
        // After leaving and returning, a new broadcast still updates the percentage text, so the
        // battery receiver keeps working after a resume.
        phone.step("leave");
        phone.step("return");
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10));
        phone.settle();
        assertEquals("10%", ((TextView) activity.findViewById(R.id.txtCharge)).getText().toString());
    }

    @Test
    public void aReferrerThatFailsEndsItsConnectionAndTheLaunchGoesOn() throws Exception {
        // Fakes the store's install-referrer service with a binder that throws on every call. The
        // launch must still finish, with the client not ready and exactly one connection unbound.
        ComponentName store = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo play = new PackageInfo();
        play.packageName = store.getPackageName();
        play.versionCode = 80837300;
        shadowOf(phone.app.getPackageManager()).installPackage(play);
        shadowOf(phone.app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(phone.app).setComponentNameAndServiceForBindService(store, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new RemoteException();
            }
        });
        start(true, 80);
        assertFalse(activity.referrerClient.isReady());
        assertEquals(1, shadowOf(phone.app).getUnboundServiceConnections().size());
    }

    @Test
    public void torchButtonTurnsTheTorchOnAndOff() throws Exception {
        start(true, 80);
        // The first tap starts the service in torch mode, tints the icon and keeps the screen on.
        // The second stops the service and undoes all three.
        phone.step("onImage");
        assertTrue(phone.torchOn);
        assertEquals("torch", phone.serviceMode);
        assertEquals("on", image(R.id.onImage));
        assertNotNull(((ImageView) activity.findViewById(R.id.onImage)).getColorFilter());
        assertTrue(keepsScreenOn());
        phone.step("onImage");
        assertFalse(phone.torchOn);
        assertEquals("none", phone.serviceMode);
        assertEquals("off", image(R.id.onImage));
        assertNull(((ImageView) activity.findViewById(R.id.onImage)).getColorFilter());
        assertFalse(keepsScreenOn());
    }

    @Test
    public void withoutFlashOnlyTheErrorShows() throws Exception {
        // Without flash, the error text shows and startId stays 0, so none of the three taps
        // issued a start command.
        start(false, 80);
        phone.step("onImage");
        phone.step("flashImage");
        phone.step("sosImage");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorText).getVisibility());
        assertEquals(0, phone.startId);
        assertEquals("off", image(R.id.onImage));
    }

    @Test
    public void discoStopsTheTorchBlinksAndEndsOff() throws Exception {
        start(true, 80);
        phone.step("onImage");
        // The instance is kept to show that switching to disco destroys the torch service and
        // starts a new one.
        FlashLightService torch = phone.service.get();
        phone.step("flashImage");
        assertNotSame(torch, phone.service.get());
        assertEquals("strobo", phone.serviceMode);
        // More than two flips within one step means the torch was blinking. After the stop, at
        // most two flips and a final off show it ended dark.
        assertTrue(phone.torchChanges > 2);
        assertEquals("off", image(R.id.onImage));
        assertEquals("discoballon", image(R.id.flashImage));
        phone.step("flashImage");
        assertEquals("none", phone.serviceMode);
        assertTrue(phone.torchChanges <= 2);
        assertFalse(phone.torchOn);
        assertEquals("discoballoff", image(R.id.flashImage));
    }

    @Test
    public void sosStopsTheStrobePlaysAndEndsOff() throws Exception {
        start(true, 80);
        phone.step("flashImage");
        FlashLightService strobe = phone.service.get();
        phone.step("sosImage");
        // An extra second with no step lets the flips keep adding up, since torchChanges resets
        // only when a step begins.
        phone.settle();
        assertNotSame(strobe, phone.service.get());
        assertEquals("sos", phone.serviceMode);
        assertTrue(phone.torchChanges > 2);
        assertEquals("soson", image(R.id.sosImage));
        assertEquals("discoballoff", image(R.id.flashImage));
        phone.step("sosImage");
        assertEquals("none", phone.serviceMode);
        assertFalse(phone.torchOn);
        assertEquals("sosoff", image(R.id.sosImage));
    }

    @Test
    public void screenLightIsWhiteWithBlackButtons() throws Exception {
        start(true, 80);
        phone.step("screenImage");
        assertEquals(Color.WHITE, background());
        assertEquals("screenon", image(R.id.screenImage));
        // The screen light tints the buttons black, and turning it off removes the filter.
        assertEquals(Color.BLACK, ((PorterDuffColorFilter) ((ImageView) activity.findViewById(R.id.sosImage)).getColorFilter()).getColor());
        assertTrue(keepsScreenOn());
        phone.step("screenImage");
        assertEquals(Color.BLACK, background());
        assertNull(((ImageView) activity.findViewById(R.id.sosImage)).getColorFilter());
        assertEquals("screenoff", image(R.id.screenImage));
    }

    @Test
    public void chromoCyclesTheBackgroundUntilTurnedOff() throws Exception {
        start(true, 80);
        phone.step("btnChromo");
        // The first colour is not black, and another second changes it again, so the background
        // keeps cycling with time.
        int colour = background();
        assertNotEquals(Color.BLACK, colour);
        phone.settle();
        assertNotEquals(colour, background());
        phone.step("btnChromo");
        assertEquals(Color.BLACK, background());
    }

    @Test
    public void settingsMenuSavesItsChecksAndOpensMore() throws Exception {
        start(true, 80);
        phone.step("settingsImage");
        StringBuilder checks = new StringBuilder();
        // The first three popup items read unchecked, checked, checked, in line with the defaults
        // of lightStart, lightStop and sound.
        for (int i = 0; i < 3; i++) checks.append(((MenuItem) phone.popupMenu().getAdapter().getItem(i)).isChecked() ? 'x' : '-');
        assertEquals("-xx", checks.toString());
        // Unchecking sound is saved at once, and the next tap plays no click.
        phone.step("sound");
        assertFalse(activity.prefs.getBoolean("sound", true));
        phone.step("screenImage");
        assertFalse(phone.clicked);
        phone.step("more");
        assertTrue(phone.top().get() instanceof SettingsActivity);
    }

    @Test
    public void widgetLaunchTurnsTheTorchOn() throws Exception {
        phone.setUp(true, 80);
        phone.launch(true);
        activity = (MainActivity) phone.top().get();
        assertTrue(phone.torchOn);
        assertEquals("torch", phone.serviceMode);
        assertEquals("on", image(R.id.onImage));
    }

    @Test
    public void leavingStopsTheLightOnlyWithLightStop() throws Exception {
        start(true, 80);
        // With lightStop at its default of true, leaving stops the strobe and the torch. Once it
        // is unchecked, the torch stays on in the background and its icon still shows on after
        // returning.
        phone.step("flashImage");
        phone.step("leave");
        assertEquals("none", phone.serviceMode);
        assertFalse(phone.torchOn);
        phone.step("return");
        assertEquals("discoballoff", image(R.id.flashImage));
        phone.step("settingsImage");
        phone.step("lightStop");
        phone.step("onImage");
        phone.step("leave");
        assertEquals("torch", phone.serviceMode);
        assertTrue(phone.torchOn);
        phone.step("return");
        assertEquals("on", image(R.id.onImage));
    }

    @Test
    public void backLeavesTheApp() throws Exception {
        // Back finishes MainActivity, and Launcher pops it, leaving no screen.
        start(true, 80);
        phone.step("back");
        assertTrue(activity.isFinishing());
        assertTrue(phone.screens.isEmpty());
    }
}
