/*
 * Runs a one-screen light app with five modes: torch, disco (strobe), SOS, white screen and a
 * color-cycling background. Each click handler that turns a mode on first switches the other four
 * off. Torch, disco and SOS start FlashLightService with a boolean extra ("torch", "strobo" or
 * "sos") kept in the shared Intent field i, and stop it with stopService. The color effects pair a
 * java.util.Timer task, which picks randomColor every 10 s on the UI thread, with a reversing 5 s
 * ValueAnimator that fades that color in and out on the torch button or the background. Activity
 * preferences decide click sounds, auto-start on resume and whether lights stop in onStop, while a
 * battery receiver keeps the charge icon current between onCreate/onRestart and onStop.
 */
package com.obnenor.flavio.flashlight;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Mode flags. Every handler that turns a mode on clears the other flags first, so together
     * they act as one exclusive mode choice that onResume and onStop read back.
     */
    private boolean discoOn = false;
    private boolean torchOn = false;
    /**
     * Set in onCreate, and again on the auto-start path of onResume, from the flash feature flag
     * and the first camera's characteristics. When false, the torch, disco and SOS clicks only
     * reveal errorText.
     */
    private boolean torchAvailable;
    private boolean screenOn = false;
    private LinearLayout background;
    /**
     * Tints onButton with randomColor at an alpha scaled by its 0..1 value. It is built in
     * onCreate, so setColorFilterAnimating must not run before that.
     */
    private ValueAnimator colorFilterAnimator;
    /**
     * Paints the background with randomColor at an alpha scaled by its 0..1 value. Like the tint
     * animator, it exists only after onCreate.
     */
    private ValueAnimator backgroundAnimator;
    private boolean sosOn = false;
    private ImageView screenImage;
    private ImageView onButton;
    private ImageView flashButton;
    private ImageView sosButton;
    private ImageView batteryImage;
    /**
     * Opaque color written on the UI thread by both timer task types and read by both animator
     * listeners. It is the int default 0 until the first task run, which is scheduled with no
     * delay.
     */
    private int randomColor;
    private TextView chargeText;
    private ImageView chromoButton;
    /**
     * True while the color-cycling background runs. onStop always clears it, so this mode is never
     * restored on resume.
     */
    private boolean chromoOn;
    /**
     * Set on the first switch-off of the color-cycle mode, so helper.ActionHelper.handleAction is
     * reached from that path once per activity instance. onCreate resets it.
     */
    private boolean chromoDismissed;
    /**
     * Created in onCreate and released in onDestroy. It is started on clicks whenever the "sound"
     * preference is true, which is also the default.
     */
    MediaPlayer clickSound;
    /**
     * Every read in this class uses the defaults lightStart=false, lightStop=true and sound=true.
     * The menu check marks set in onCreate use the same defaults, so a change to one default must
     * be matched in the others.
     */
    SharedPreferences prefs;
    /**
     * Used once in onCreate for a referrer query. The listener ends its connection on each handled
     * response code.
     */
    InstallReferrerClient referrerClient;
    private FirebaseAnalytics analytics;

    // Helper to get ARGB color with custom alpha.
    private int withAlphaFraction(int color, float alphaFraction) {
        // The alpha is scaled, not replaced. For an opaque color (alpha 255) and fraction 0.5,
        // Math.round(127.5f) gives 128; fraction 0 gives 0 and fraction 1 keeps 255.
        int alpha = Math.round(alphaFraction * Color.alpha(color));
        return Color.argb(
                alpha,
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );
    }

    /**
     * Starting sets a 5 s run that repeats forever and reverses each time, so the background fades
     * up to randomColor in 5 s and back in the next 5 s. That 10 s cycle matches the period of the
     * color timer.
     */
    private void setBackgroundAnimating(boolean backAnim) {
        if (backAnim) {
            backgroundAnimator.setDuration(5000);
            backgroundAnimator.setRepeatMode(ValueAnimator.REVERSE);
            backgroundAnimator.setRepeatCount(ValueAnimator.INFINITE);
            backgroundAnimator.start();
        } else {
            // end() jumps to an end value and can deliver one more update to the listener. Callers
            // therefore repaint the background after this call, so their color is the one that
            // stays.
            backgroundAnimator.end();
        }
    }

    // Starts / stops color filter updates on the button.
    private void setColorFilterAnimating(boolean colFilterAnim) {
        // Uses the same 5 s reversing, endless setup as the background, giving a 10 s fade cycle
        // in step with the torch color timer.
        if (colFilterAnim) {
            colorFilterAnimator.setDuration(5000);
            colorFilterAnimator.setRepeatMode(ValueAnimator.REVERSE);
            colorFilterAnimator.setRepeatCount(ValueAnimator.INFINITE);
            colorFilterAnimator.start();
        } else {
            // end() can fire a final update that sets a tint. Callers clear onButton's filter
            // after calling this, so the cleared state wins.
            colorFilterAnimator.end();
        }
    }

    /**
     * Receives the sticky ACTION_BATTERY_CHANGED broadcast. Registering for a sticky broadcast
     * delivers the current state at once, so the icon and text fill in without waiting for the
     * next change.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing "level" extra reads as 0. 0..25 shows the empty icon, 26..75 the half
            // icon, and anything else, above 75 or negative, the full icon. For example, 25 gives
            // empty, 26 half and 76 full.
            int level = intent.getIntExtra("level", 0);
            if (level >= 0 && level <= 25) {
                batteryImage.setImageResource(R.drawable.batteryempty);

            } else if (level > 25 && level <= 75) {
                batteryImage.setImageResource(R.drawable.batteryhalf);
            } else {
                batteryImage.setImageResource(R.drawable.battery);
            }
            // Shows the raw "level" extra followed by a percent sign, with no scaling.
            chargeText.setText(String.valueOf(level) + "%");
        }
    };

    /**
     * The Intent last built for FlashLightService. Services are matched by component, not by
     * extras, so stopService(i) stops the service whichever mode started it.
     */
    Intent i;

    /**
     * Read from the "widget" extra in onCreate and onResume. When true, onResume forces the torch
     * on. onStop removes the extra, so resuming later with the same Intent doesn't repeat the
     * auto-start.
     */
    private boolean launchedFromWidget = false;

    /**
     * Flips disco mode. Turning it on keeps the screen awake, shuts down torch, color-cycle,
     * white-screen and SOS state, then starts the service with "strobo". Turning it off clears the
     * keep-awake flag and stops the service.
     */
    private void toggleDisco() {
        discoOn = !discoOn;
        if (discoOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            flashButton.setImageResource(R.drawable.discoballon);
            if (torchOn) {
                setColorFilterAnimating(false);
                torchOn = false;
                // The torch service is stopped before the strobe start at the end of this branch,
                // so the strobe start follows a stop request.
                stopService(i);

                // The torch timer can be null if torch mode was flagged on without a timer being
                // made. The catch leaves both fields null either way, so later code can rely on
                // torchTimer == null meaning no color cycling.
                try {
                    torchTimer.cancel();
                    torchTimer.purge();
                    torchTimer = null;
                    torchTask = null;
                } catch (NullPointerException e) {
                    torchTimer = null;
                    torchTask = null;
                }
                // Cleared after the tint animator has been ended above, so that animator's last
                // update can't leave a tint behind.
                onButton.clearColorFilter();
                onButton.setImageResource(R.drawable.off);

            }
            if (chromoOn) {
                setBackgroundAnimating(false);
                chromoOn = false;
                try {
                    chromoTimer.cancel();
                    chromoTimer.purge();
                    chromoTimer = null;
                    chromoTask = null;

                } catch (NullPointerException e) {
                    chromoTimer = null;
                    chromoTask = null;
                }
                background.setBackgroundColor(Color.BLACK);
                chromoButton.clearColorFilter();

            }
            if (screenOn) {
                screenOn = false;
                background.setBackgroundColor(Color.rgb(0, 0, 0));
                onButton.clearColorFilter();
                sosButton.clearColorFilter();
                flashButton.clearColorFilter();
                chromoButton.clearColorFilter();
                screenImage.setImageResource(R.drawable.screenoff);

            }
            if (sosOn) {
                sosOn = false;
                sosButton.setImageResource(R.drawable.sosoff);
                stopService(i);
            }

            // A new Intent is built because i may still hold a "torch" or "sos" extra from another
            // mode.
            i = new Intent(this, FlashLightService.class);
            i.putExtra("strobo", true);
            startService(i);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            flashButton.setImageResource(R.drawable.discoballoff);
            // Stops through whatever Intent i holds, since any Intent for FlashLightService
            // matches the running service.
            stopService(i);
        }
    }


    private static void onBatteryClick(View view) {


    }

    private boolean onSettingsItemSelected(PopupMenu popupMenu, MenuItem item) {

        // The checked state flips first, so the value stored is the new state. For example, a
        // checked "sound" item becomes unchecked, stores sound=false, and the next click plays no
        // sound. The flip happens for every item, including "more".
        item.setChecked(!item.isChecked());
        switch (item.getItemId()) {
            case R.id.lightStart:
                if (item.isChecked())
                    prefsEditor.putBoolean("lightStart", true);
                else
                    prefsEditor.putBoolean("lightStart", false);
                break;
            case R.id.lightStop:
                if (item.isChecked())
                    prefsEditor.putBoolean("lightStop", true);
                else
                    prefsEditor.putBoolean("lightStop", false);
                break;
            case R.id.sound:
                if (item.isChecked())
                    prefsEditor.putBoolean("sound", true);
                else
                    prefsEditor.putBoolean("sound", false);
                break;
            // "more" writes no preference; it closes the menu and opens SettingsActivity. The
            // commit that follows still runs.
            case R.id.more:
                popupMenu.dismiss();
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
                break;
        }
        // commit() writes synchronously. The shared prefs object already reflects the change, so
        // the next click handler reads the new value.
        prefsEditor.commit();
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(settingsButton);
        return false;
    }

    /**
     * The menu is built once in onCreate, with check marks taken from prefs. Each click shows that
     * same instance, whose check state stays in step through onSettingsItemSelected.
     */
    private static void showSettingsMenu(PopupMenu popupMenu, View view) {

        popupMenu.show();
    }


    /**
     * A single editor from prefs, created in onCreate and reused for every settings change. Each
     * change is committed right away.
     */
    SharedPreferences.Editor prefsEditor;

    /**
     * Toggles a white-screen light. Turning it on stops every other mode, paints the background
     * white and tints the four mode buttons black so they stay visible. Turning it off restores
     * the black background and untinted buttons.
     */
    private void onScreenClick(View view) {
        // helper.ActionHelper.handleAction runs on every screen click, before the mode flag
        // changes.
        helper.ActionHelper.handleAction(this);
        screenOn = !screenOn;
        if (prefs.getBoolean("sound", true))
            clickSound.start();
        if (screenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (discoOn) {
                flashButton.setImageResource(R.drawable.discoballoff);
                discoOn = false;
                stopService(i);
            }
            if (chromoOn) {
                setBackgroundAnimating(false);
                chromoOn = false;
                try {
                    chromoTimer.cancel();
                    chromoTimer.purge();
                    chromoTimer = null;
                    chromoTask = null;
                } catch (NullPointerException e) {
                    chromoTimer = null;
                    chromoTask = null;
                }
                background.setBackgroundColor(Color.BLACK);
                chromoButton.clearColorFilter();
            }
            if (torchOn) {
                setColorFilterAnimating(false);
                torchOn = false;
                stopService(i);

                try {
                    torchTimer.cancel();
                    torchTimer.purge();
                    torchTimer = null;
                    torchTask = null;
                } catch (NullPointerException e) {
                    torchTimer = null;
                    torchTask = null;
                }
                onButton.clearColorFilter();
                onButton.setImageResource(R.drawable.off);

                // The torch icon ends up black to match the white screen; the general tint after
                // this block sets the same color again.
                onButton.setColorFilter(Color.rgb(0, 0, 0));
            }
            if (sosOn) {
                sosButton.setImageResource(R.drawable.sosoff);
                sosOn = false;
                stopService(i);
            }
            // White background plus black icons is the visible state of screen mode. The off
            // branch undoes each of these calls.
            background.setBackgroundColor(Color.rgb(255, 255, 255));
            onButton.setColorFilter(Color.rgb(0, 0, 0));
            flashButton.setColorFilter(Color.rgb(0, 0, 0));
            sosButton.setColorFilter(Color.rgb(0, 0, 0));
            chromoButton.setColorFilter(Color.rgb(0, 0, 0));
            screenImage.setImageResource(R.drawable.screenon);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            background.setBackgroundColor(Color.rgb(0, 0, 0));
            onButton.clearColorFilter();
            flashButton.clearColorFilter();
            sosButton.clearColorFilter();
            chromoButton.clearColorFilter();
            screenImage.setImageResource(R.drawable.screenoff);
        }
    }

    private void onTorchClick(View view) {
        if (torchAvailable) {
            if (prefs.getBoolean("sound", true))
                clickSound.start();
            toggleTorch();
        } else {
            // No flash was found, so the click only reveals errorText; it has no other effect.
            errorText.setVisibility(View.VISIBLE);
        }
        // Runs after either branch, whether or not a flash is available, with 555 as its argument.
        helper.ActionHelper.handleRequest(this, 555);
    }

    private void onDiscoClick(View view) {
        helper.ActionHelper.handleAction(this);
        // Disco depends on a flash, so it uses the same availability gate and error text as the
        // torch.
        if (torchAvailable) {
            if (prefs.getBoolean("sound", true))
                clickSound.start();
            toggleDisco();
        } else {
            errorText.setVisibility(View.VISIBLE);
        }

    }

    private void onSosClick(View view) {
        helper.ActionHelper.handleAction(this);
        if (torchAvailable) {
            // i is rebuilt before the flag flips, so every stopService in this method addresses
            // FlashLightService whatever i held before.
            i = new Intent(getApplicationContext(), FlashLightService.class);
            sosOn = !sosOn;
            if (prefs.getBoolean("sound", true))
                clickSound.start();
            if (sosOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (discoOn) {
                    flashButton.setImageResource(R.drawable.discoballoff);
                    discoOn = false;
                    stopService(i);
                }
                if (screenOn) {
                    screenOn = false;
                    background.setBackgroundColor(Color.rgb(0, 0, 0));
                    onButton.clearColorFilter();
                    sosButton.clearColorFilter();
                    flashButton.clearColorFilter();
                    chromoButton.clearColorFilter();
                    screenImage.setImageResource(R.drawable.screenoff);
                }
                if (chromoOn) {
                    setBackgroundAnimating(false);
                    chromoOn = false;
                    try {
                        chromoTimer.cancel();
                        chromoTimer.purge();
                        chromoTimer = null;
                        chromoTask = null;
                    } catch (NullPointerException e) {
                        chromoTimer = null;
                        chromoTask = null;
                    }
                    background.setBackgroundColor(Color.BLACK);
                    chromoButton.clearColorFilter();
                }
                if (torchOn) {
                    setColorFilterAnimating(false);
                    try {
                        torchTimer.cancel();
                        torchTimer.purge();
                        torchTimer = null;
                        torchTask = null;
                    } catch (NullPointerException e) {
                        torchTimer = null;
                        torchTask = null;
                    }
                    torchOn = false;
                    stopService(i);

                    onButton.clearColorFilter();
                    onButton.setImageResource(R.drawable.off);
                }
                // The SOS icon is set only after all other modes have been shut down, and the
                // service then starts with a fresh Intent carrying "sos".
                sosButton.setImageResource(R.drawable.soson);
                i = new Intent(getApplicationContext(), FlashLightService.class);
                i.putExtra("sos", true);
                startService(i);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                sosButton.setImageResource(R.drawable.sosoff);
                // Turning SOS off also clears torchOn and discoOn, so every flag tied to the
                // service is false after the stop.
                torchOn = false;
                discoOn = false;
                stopService(i);
            }
        } else {
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips torch mode. On: restarts the color timer and tint animation, shuts down other modes,
     * then starts the service with "torch" on a later main-thread message. Off: cancels the timer,
     * ends the animation, resets the icon and stops the service. onResume sets torchOn false
     * before calling this, so its flip always turns the torch on.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void toggleTorch() {
        torchOn = !torchOn;
        i = new Intent(getApplicationContext(), FlashLightService.class);
        if (torchOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Cancels a timer left from an earlier start, such as one made in onResume, so no two
            // tasks write randomColor at once.
            if (torchTimer != null) torchTimer.cancel();
            torchTimer = new Timer();
            torchTask = new ColorCycleTimerTask();
            torchTimer.schedule(torchTask, 0, 10000); // Pick a new color every ten seconds
            // The timer's first run is immediate and the animator starts at fraction 0. Each later
            // 10 s pick therefore lands about when the reversed animation is back at 0, so the
            // tint changes color while it is faded out.
            setColorFilterAnimating(true);
            if (discoOn) {
                flashButton.setImageResource(R.drawable.discoballoff);
                discoOn = false;
                stopService(i);
            }
            if (chromoOn) {
                setBackgroundAnimating(false);
                chromoOn = false;
                try {
                    chromoTimer.cancel();
                    chromoTimer.purge();
                    chromoTimer = null;
                    chromoTask = null;
                } catch (NullPointerException e) {
                    chromoTimer = null;
                    chromoTask = null;
                }
                background.setBackgroundColor(Color.BLACK);
                chromoButton.clearColorFilter();
            }
            if (sosOn) {
                sosOn = false;
                sosButton.setImageResource(R.drawable.sosoff);
                stopService(i);
            }
            if (screenOn) {
                screenOn = false;
                background.setBackgroundColor(Color.rgb(0, 0, 0));
                onButton.clearColorFilter();
                sosButton.clearColorFilter();
                flashButton.clearColorFilter();
                chromoButton.clearColorFilter();
                screenImage.setImageResource(R.drawable.screenoff);
            }
            onButton.setImageResource(R.drawable.on);
            // new Handler() binds to the calling thread's looper, the main thread here. The 1 ms
            // post defers the start until this click has finished, after any stopService requests
            // made above.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // i is rebuilt inside the runnable, so the Intent with "torch" is the one
                    // later stopService calls use.
                    i = new Intent(getApplicationContext(), FlashLightService.class);
                    i.putExtra("torch", true);
                    startService(i);
                }

            }, 1);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                torchTimer.cancel();
                torchTimer.purge();
                torchTimer = null;
                torchTask = null;
            } catch (NullPointerException e) {
                torchTimer = null;
                torchTask = null;
            }
            // Ended only after the timer is gone, and before the filter is cleared, so no final
            // update can re-tint the button.
            setColorFilterAnimating(false);
            onButton.setImageResource(R.drawable.off);
            onButton.clearColorFilter();
            stopService(i);
        }
    }

    private ImageView settingsButton;

    @Override
    public void onBackPressed() {

        // Back navigation goes ahead only when helper.ActionHelper.canGoBack returns true;
        // otherwise the press is dropped.
        if (helper.ActionHelper.canGoBack(this)) {
            super.onBackPressed();
        }
    }

    /**
     * Order matters here. The window feature request and fullscreen flags come before
     * setContentView, views are looked up before listeners are attached, and prefs and prefsEditor
     * are loaded before the menu reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        // Each of the three handled response codes ends the connection. Other codes and a
        // disconnect do nothing.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        ReferrerDetails response = null;
                        try {
                            response = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            // If the query fails, the connection is closed and the switch is left
                            // before response, still null, is used.
                            e.printStackTrace();
                            referrerClient.endConnection();
                            break;
                        }
                        response.getInstallReferrer();
                        response.getReferrerClickTimestampSeconds();
                        response.getInstallBeginTimestampSeconds();
                        response.getGooglePlayInstantParam();
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        referrerClient.endConnection();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });

        // Reset for each new instance, so the first switch-off of color-cycle mode reaches the
        // helper again.
        chromoDismissed = false;

        // requestWindowFeature must run before setContentView, which is why it comes early here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        launchedFromWidget = getIntent().getBooleanExtra("widget", false);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        AppRater.app_launched(this);


// Obtain the FirebaseAnalytics instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        analytics = FirebaseAnalytics.getInstance(this);

        chargeText = findViewById(R.id.txtCharge);
        // The receiver is registered before batteryImage is looked up. The sticky broadcast is
        // delivered through the main looper later, after onCreate has assigned batteryImage.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        batteryImage = findViewById(R.id.batteryImage);
        screenImage = findViewById(R.id.screenImage);
        background = findViewById(R.id.background);
        chromoButton = findViewById(R.id.btnChromo);
        chromoOn = false;
        // getPreferences gives a file private to this activity class. Other activities,
        // SettingsActivity included, do not share it through this call.
        prefs = getPreferences(Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        chromoButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View v) {
                                                // The flag flips first, and the sound plays for both
                                                // switching on and switching off.
                                                chromoOn = !chromoOn;
                                                if (prefs.getBoolean("sound", true))
                                                    clickSound.start();

                                                if (chromoOn) {
                                                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                    if (discoOn) {
                                                        flashButton.setImageResource(R.drawable.discoballoff);
                                                        discoOn = false;
                                                        stopService(i);
                                                    }
                                                    if (torchOn) {
                                                        setColorFilterAnimating(false);
                                                        torchOn = false;
                                                        stopService(i);

                                                        try {
                                                            torchTimer.cancel();
                                                            torchTimer.purge();
                                                            torchTimer = null;
                                                            torchTask = null;
                                                        } catch (NullPointerException e) {
                                                            torchTimer = null;
                                                            torchTask = null;
                                                        }
                                                        onButton.clearColorFilter();
                                                        onButton.setImageResource(R.drawable.off);
                                                    }
                                                    if (sosOn) {
                                                        sosButton.setImageResource(R.drawable.sosoff);
                                                        sosOn = false;
                                                        stopService(i);
                                                    }
                                                    if (screenOn) {
                                                        screenOn = false;
                                                        background.setBackgroundColor(Color.rgb(0, 0, 0));
                                                        onButton.clearColorFilter();
                                                        sosButton.clearColorFilter();
                                                        flashButton.clearColorFilter();
                                                        chromoButton.clearColorFilter();
                                                        screenImage.setImageResource(R.drawable.screenoff);
                                                    }

                                                    // Marks the color-cycle button with a black tint
                                                    // while the mode is active. Every switch-off path
                                                    // clears it.
                                                    chromoButton.setColorFilter(Color.rgb(0, 0, 0));

                                                    // Same pattern as the torch timer: a new Timer for
                                                    // each start, with the first color picked at once,
                                                    // then every 10 s.
                                                    chromoTimer = new Timer();
                                                    // A canceled Timer can't be scheduled again, so each
                                                    // start needs a new one. The task instance can't be
                                                    // reused either.
                                                    chromoTask = new ColorCycleTask();
                                                    chromoTimer.schedule(chromoTask, 0, 10000); // Pick a new color every ten seconds
                                                    setBackgroundAnimating(true);
                                                } else {
                                                    // Runs only on the first switch-off; later
                                                    // switch-offs skip the helper because
                                                    // chromoDismissed stays true.
                                                    if (!chromoDismissed) helper.ActionHelper.handleAction(MainActivity.this);
                                                    chromoDismissed = true;
                                                    try {
                                                        chromoTimer.cancel();
                                                        chromoTimer.purge();
                                                        chromoTimer = null;
                                                        chromoTask = null;
                                                    } catch (NullPointerException e) {
                                                        chromoTimer = null;
                                                        chromoTask = null;
                                                    }
                                                    setBackgroundAnimating(false);
                                                    background.setBackgroundColor(Color.BLACK);
                                                    onButton.clearColorFilter();
                                                    chromoButton.clearColorFilter();
                                                }
                                            }
                                        }

        );

        // Called without a target, ofFloat animates a plain 0..1 value that the listener reads
        // through getAnimatedValue.
        colorFilterAnimator = ObjectAnimator.ofFloat(0f, 1f);
        colorFilterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();

                int colorWithFilterAlpha = withAlphaFraction(randomColor, fraction);
                onButton.setColorFilter(colorWithFilterAlpha, PorterDuff.Mode.SRC_ATOP);
                // At exactly 0 the filter is removed instead of left at alpha 0, so the button
                // shows untinted at the bottom of each cycle.
                if (fraction == 0) onButton.setColorFilter(null);

            }
        });

        backgroundAnimator = ObjectAnimator.ofFloat(0f, 1f);
        backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                 @Override
                                                 public void onAnimationUpdate(ValueAnimator animation) {
                                                     float fraction = (float) animation.getAnimatedValue();

                                                     int colorWithFilterAlpha = withAlphaFraction(randomColor, fraction);
                                                     background.setBackgroundColor(colorWithFilterAlpha);
                                                     // At 0 the background becomes black with alpha 1,
                                                     // almost fully transparent, instead of the
                                                     // zero-alpha color computed above.
                                                     if (fraction == 0) background.setBackgroundColor(Color.argb(1,0,0,0));
                                                 }
                                             }
        );

        batteryImage.setOnClickListener(view -> onBatteryClick(view));
        clickSound = MediaPlayer.create(MainActivity.this, R.raw.click);
        // Fixed to portrait after the layout is set.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        errorText = findViewById(R.id.errorText);
        onButton = findViewById(R.id.onImage);
        flashButton = findViewById(R.id.flashImage);
        sosButton = findViewById(R.id.sosImage);
        settingsButton = findViewById(R.id.settingsImage);

        // Asks for CAMERA with request code 100. The flash check below runs right away, without
        // waiting for the answer.
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{android.Manifest.permission.CAMERA},
                100);
        // Starts from the system flash feature, then asks camera2 about the first listed camera. A
        // null FLASH_INFO_AVAILABLE, a CameraAccessException, or an empty id list (index 0 out of
        // bounds) sets it false.
        torchAvailable = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraManager.getCameraIdList()[0]);
            Boolean cameraFlashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

            if (cameraFlashAvailable == null)

                torchAvailable = false;

        } catch (CameraAccessException | ArrayIndexOutOfBoundsException e) {
            torchAvailable = false;
        }

        // Items are fetched by position 0, 1 and 2, so R.menu.settings must list lightStart,
        // lightStop and sound in that order. Their defaults match the ones read elsewhere.
        PopupMenu popupMenu = new PopupMenu(this, settingsButton);
        popupMenu.getMenuInflater().inflate(R.menu.settings, popupMenu.getMenu());
        MenuItem lightStart = popupMenu.getMenu().getItem(0);
        MenuItem lightStop = popupMenu.getMenu().getItem(1);
        MenuItem sound = popupMenu.getMenu().getItem(2);
        lightStart.setChecked(prefs.getBoolean("lightStart", false));
        lightStop.setChecked(prefs.getBoolean("lightStop", true));
        sound.setChecked(prefs.getBoolean("sound", true));
        // Both lambdas capture this one popupMenu, so the checked states shown persist between
        // openings.
        popupMenu.setOnMenuItemClickListener(item -> onSettingsItemSelected(popupMenu, item));
        settingsButton.setOnClickListener(view -> showSettingsMenu(popupMenu, view));

        screenImage.setOnClickListener(view -> this.onScreenClick(view));
        onButton.setOnClickListener(view -> this.onTorchClick(view));
        flashButton.setOnClickListener(view -> this.onDiscoClick(view));
        sosButton.setOnClickListener(view -> this.onSosClick(view));
    }

    private TextView errorText;

    /**
     * Runs after onCreate and on every return. With lightStop true (the default), onStop has
     * already stopped the service, so the icons reset to off. With it false, the icons are
     * restored from the flags, and the torch timer that onStop canceled is restarted.
     */
    @Override
    protected void onResume() {
        super.onResume();

        launchedFromWidget = getIntent().getBooleanExtra("widget", false);
        if (prefs.getBoolean("lightStop", true)) {
            onButton.setImageResource(R.drawable.off);
            sosButton.setImageResource(R.drawable.sosoff);
            flashButton.setImageResource(R.drawable.discoballoff);
        } else {
            if (torchOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                onButton.setImageResource(R.drawable.on);
                sosButton.setImageResource(R.drawable.sosoff);
                flashButton.setImageResource(R.drawable.discoballoff);
                // onStop nulled the torch timer, so a new Timer and task are needed for the color
                // cycle to resume.
                if (torchTimer != null) torchTimer.cancel();
                torchTimer = new Timer();
                torchTask = new ColorCycleTimerTask();
                torchTimer.schedule(torchTask, 0, 10000); // Pick a new color every ten seconds
                setColorFilterAnimating(true);
            }
            if (discoOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                onButton.setImageResource(R.drawable.off);
                sosButton.setImageResource(R.drawable.sosoff);
                flashButton.setImageResource(R.drawable.discoballon);
            }
            if (sosOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                onButton.setImageResource(R.drawable.off);
                sosButton.setImageResource(R.drawable.soson);
                flashButton.setImageResource(R.drawable.discoballoff);
            }
        }
        // The widget extra or lightStart forces a clean start: the service flags are cleared and
        // the service is stopped, then toggleTorch flips torchOn from false to true. Because this
        // sits in onResume, lightStart triggers it on every return, not only at launch.
        if (launchedFromWidget || prefs.getBoolean("lightStart", false)) {
            torchOn = false;
            discoOn = false;
            sosOn = false;
            sosButton.setImageResource(R.drawable.sosoff);
            flashButton.setImageResource(R.drawable.discoballoff);
            onButton.setImageResource(R.drawable.off);
            i = new Intent(getApplicationContext(), FlashLightService.class);
            stopService(i);

            // Flash availability is checked again the same way as in onCreate, before the torch is
            // forced on.
            torchAvailable = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

            try {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraManager.getCameraIdList()[0]);
                Boolean cameraFlashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

                if (cameraFlashAvailable == null)

                    torchAvailable = false;

            } catch (CameraAccessException | ArrayIndexOutOfBoundsException e) {
                torchAvailable = false;
            }
            if (torchAvailable) {

                if (prefs.getBoolean("sound", true))
                    clickSound.start();

                onButton.setImageResource(R.drawable.on);
                toggleTorch();
            } else {
                errorText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the Timer's background thread and passes the write to the UI thread, so randomColor
     * changes on the same thread where the animator listeners read it.
     */
    class ColorCycleTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each run draws a new opaque color with every channel in 0..255, for example
                    // argb(255, 12, 200, 87).
                    Random rand = new Random();
                    randomColor = Color.argb(255, rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));
                }
            });
        }
    }

    /**
     * Created by toggleTorch or onResume and nulled whenever torch mode stops or onStop runs with
     * it active.
     */
    private ColorCycleTimerTask torchTask;
    private Timer torchTimer;

    /**
     * Same body as ColorCycleTimerTask, used by the color-cycle background. Both types write the
     * shared randomColor.
     */
    class ColorCycleTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Random rand = new Random();
                    randomColor = Color.argb(255, rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));
                }
            });
        }
    }

    /**
     * Created when color-cycle mode starts and nulled on every switch-off path and in onStop.
     */
    private ColorCycleTask chromoTask;
    private Timer chromoTimer;

    /**
     * Stops timers and animations so none run while hidden. Color-cycle mode is always switched
     * off, but torch mode keeps its flag unless lightStop is true. The keep-awake flag is cleared
     * unless white-screen mode is on.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onStop() {
        super.onStop();

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver isn't
            // registered; the catch lets onStop carry on in that case.
            unregisterReceiver(batteryReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the torch timer and tint stop here. torchOn itself is left for the lightStop check
        // below, so onResume can restore the torch.
        if (torchOn) {
            try {
                torchTimer.cancel();
                torchTimer.purge();
                torchTimer = null;
                torchTask = null;
            } catch (NullPointerException e) {
                torchTimer = null;
                torchTask = null;
            }
            setColorFilterAnimating(false);
            onButton.setImageResource(R.drawable.off);
            onButton.clearColorFilter();
        }
        if (chromoOn) {

            try {
                chromoTimer.cancel();
                chromoTimer.purge();
                chromoTimer = null;
                chromoTask = null;

            } catch (NullPointerException e) {
                chromoTimer = null;
                chromoTask = null;
            }
            setBackgroundAnimating(false);
            background.setBackgroundColor(Color.BLACK);
            onButton.clearColorFilter();
            chromoButton.clearColorFilter();
            chromoOn = false;
        }
        if (!screenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
        // With lightStop set, every flag tied to the service is cleared and the service stopped,
        // so onResume finds nothing to restore.
        if (prefs.getBoolean("lightStop", true)) {
            torchOn = false;
            discoOn = false;
            sosOn = false;
            i = new Intent(getApplicationContext(), FlashLightService.class);

            stopService(i);
            launchedFromWidget = false;
        }
        // Removing the extra from the current Intent keeps a later onResume from seeing a widget
        // launch again.
        getIntent().removeExtra("widget");

    }

    // onStop unregisters the battery receiver; a return to the activity registers it again.
    @Override
    protected void onRestart() {
        super.onRestart();
        // Pairs with the unregister in onStop. onCreate covers the first start, so the receiver is
        // never registered twice.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player created in onCreate; clickSound must not be started after this.
        clickSound.release();
    }


}
