/*
 * Drives the app step by step and reports the result as text. step changes the activity stack or
 * taps a view through tap. It then calls settle, which advances the main looper and real time and
 * hands started or stopped services to runServices. Activities started in the app's package go to
 * open, and those started elsewhere are recorded. describe reads the shared state: the screens
 * stack, the away flag, the service controller and its mode, the torch fields and clicked. setUp
 * must run before launch, because the torch callback and the battery level must exist when the
 * first screen opens.
 */
package com.obnenor.flavio.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command. Android's part is Robolectric's here, so this class plays the phone and no
 * more: it sets up the device (a camera "0" with a flash unless told there is none, the flash
 * feature, the battery level, the click sound), launches the app through the manifest's launcher
 * entry, runs each service that the app starts or stops, lets the main loop run about a second
 * after each step and prints what the screen and the device show. The tests drive it the same way.
 * Options and steps: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * The single Robolectric application. The camera, package manager and started intents are all
     * read through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final CameraManager cameraManager = app.getSystemService(CameraManager.class);
    /**
     * The back stack of activity controllers, with the top screen last. open pushes, back pops and
     * relaunch empties it.
     */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Intents for other apps started during the current step, as "action data" or just the action.
     * step clears it.
     */
    final List<String> opened = new ArrayList<>();
    /**
     * The one live FlashLightService controller, or null when no service runs.
     */
    ServiceController<FlashLightService> service;
    /**
     * The extra keys of the last start command, joined by commas (for example "torch"). It is
     * "none" after a stop.
     */
    String serviceMode = "none";
    /**
     * Volatile so the test thread sees the values the torch callback writes.
     */
    volatile boolean torchOn;
    /**
     * Counts only real flips since the current step began. describe calls more than two
     * "blinking", since one toggle makes one flip and a toggle followed by an off makes at most
     * two.
     */
    volatile int torchChanges;
    /**
     * True after "leave": the top screen stays in screens but is paused and stopped.
     */
    boolean away;
    /**
     * Whether the last tap on MainActivity left its click sound playing. describe reports it once
     * and then resets it.
     */
    boolean clicked;
    /**
     * Incremented for each start command, so 0 means no service was ever started.
     */
    int startId;
    /**
     * Sent as the level extra of the battery broadcast each time a screen opens.
     */
    int battery;

    @Test
    public void start() throws Exception {
        // The options come from system properties. The flash is present unless flash is "false",
        // the battery defaults to 80 and widget defaults to false. steps is a whitespace-separated
        // list, and png names an output file.
        setUp(!"false".equals(System.getProperty("flash")), Integer.getInteger("battery", 80));
        launch(Boolean.getBoolean("widget"));
        System.out.println("== launch\n" + describe());
        // An empty steps value splits into one empty string, which the loop skips, so only the
        // launch is described.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            step(step);
            System.out.println("== " + step + "\n" + describe());
        }
        if (System.getProperty("png") != null) savePng(System.getProperty("png"));
    }

    void setUp(boolean flash, int battery) {
        // Frames follow the clock, as on a phone, so that animations take their time.
        ShadowChoreographer.setPaused(true);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        if (flash) {
            // Without flash, camera "0" is still added, but it reports no flash unit and the
            // package lacks the flash feature.
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        }
        shadowOf(cameraManager).addCamera("0", characteristics);
        // The torch callback is registered once per setUp with a null handler. A report of the
        // same state as before is not counted as a change.
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                if (enabled != torchOn) torchChanges++;
                torchOn = enabled;
            }
        }, null);
        this.battery = battery;
        // Registers the click sound's resource URI with the MediaPlayer shadow as 100 ms long with
        // no preparation delay, so MainActivity's click sound can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.click),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Taps the app's icon: starts the activity of the manifest's launcher entry. */
    void launch(boolean widget) throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A widget launch is the same launch intent with the widget extra set to true.
        open(intent.putExtra("widget", widget));
    }

    void open(Intent intent) throws Exception {
        // The activity class comes from the intent's component. This serves the launcher intent
        // and the app's own startActivity intents alike.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The order follows a phone's screen switch: pause the old screen, set up and resume the
        // new one, then stop the old one.
        if (!screens.isEmpty()) top().pause();
        screens.add(Robolectric.buildActivity(screen, intent).setup());
        // A phone hands the sticky battery state to a new receiver on the main loop; Robolectric
        // would call it inside registerReceiver, before onCreate has found its views.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", battery));
        if (screens.size() > 1) screens.get(screens.size() - 2).stop();
        // Opening a screen always brings the app to the front, even if it had been left.
        away = false;
        settle();
    }

    /**
     * Throws on an empty stack, so callers check screens first.
     */
    ActivityController<? extends Activity> top() {
        return screens.get(screens.size() - 1);
    }

    /**
     * A step: leave, return, relaunch, back, or the id name of a view to tap: a popup-menu item
     * while the popup is open, a button of the open dialog, else a view on the current screen.
     */
    void step(String step) throws Exception {
        opened.clear();
        torchChanges = 0;
        // A "return" with no screens, for example after back closed the last one, starts the app
        // anew like a relaunch.
        if (step.equals("relaunch") || (step.equals("return") && screens.isEmpty())) {
            // A screen that was left is already stopped, so only a shown screen is paused and
            // stopped before every screen is destroyed from the top down.
            if (!away && !screens.isEmpty()) top().pause().stop();
            while (!screens.isEmpty()) screens.remove(screens.size() - 1).destroy();
            launch(false);
            return;
        }
        boolean shown = !away && !screens.isEmpty();
        if (step.equals("leave")) {
            if (shown) top().pause().stop();
            away = true;
        } else if (step.equals("return")) {
            // The screen is restarted only if it was left. A "return" while it is shown just
            // settles.
            if (away) top().restart().resume();
            away = false;
        } else if (step.equals("back") && shown) {
            Activity activity = top().get();
            activity.onBackPressed();
            // Only a finishing activity is popped. The screen below resumes before the finished
            // one is stopped and destroyed, as on a phone. An empty stack afterwards means the app
            // is closed.
            if (activity.isFinishing()) {
                ActivityController<? extends Activity> finished = screens.remove(screens.size() - 1);
                finished.pause();
                if (!screens.isEmpty()) top().restart().resume();
                finished.stop().destroy();
            }
        } else if (!step.equals("back")) {
            if (!shown) throw new IllegalArgumentException("the app is not on the screen to tap " + step);
            // Resolves the step name as an id resource of the app's own package.
            tap(app.getResources().getIdentifier(step, "id", app.getPackageName()), step);
        }
        settle();
    }

    void tap(int id, String name) {
        // Popup menu items are searched first, then the open dialog, then the screen on top. So a
        // name present in both the popup and the screen taps the popup item.
        ListView popup = popupMenu();
        for (int i = 0; popup != null && i < popup.getAdapter().getCount(); i++) {
            if (((MenuItem) popup.getAdapter().getItem(i)).getItemId() == id) {
                // Clicks the item through the list with no item view, which runs the popup's item
                // listener as a touch would.
                popup.performItemClick(null, i, popup.getAdapter().getItemId(i));
                return;
            }
        }
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) view = top().get().findViewById(id);
        if (view == null) throw new IllegalArgumentException("nothing to tap called " + name);
        view.performClick();
        // The sound state is read right after the click, before the looper runs. STARTED therefore
        // means the click started it synchronously.
        if (top().get() instanceof MainActivity) {
            MainActivity main = (MainActivity) top().get();
            clicked = main.clickSound != null && shadowOf(main.clickSound).getState() == ShadowMediaPlayer.State.STARTED;
        }
    }

    /** Lets the main loop run about a second, running the services and activities the app asks for. */
    void settle() throws Exception {
        // Twenty rounds of 50 ms give one second of main-looper time. The real 50 ms sleep gives
        // background threads such as the strobe thread about a second of wall time too. Services
        // run each round, so a start from a click is handled within 50 ms.
        for (int i = 0; i < 20; i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        runServices();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent);
            } else {
                opened.add(intent.getData() != null ? intent.getAction() + " " + intent.getData() : intent.getAction());
            }
        }
    }

    void runServices() {
        // Each pending stop destroys the one controller. Several stops in a row leave it null and
        // the mode "none".
        while (shadowOf(app).getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
            serviceMode = "none";
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists bound services here too, such as the store's referrer service.
            if (!intent.getComponent().getClassName().equals(FlashLightService.class.getName())) continue;
            // The controller is created only when none is live. Later starts reach the same
            // instance, as repeated startService calls do on Android.
            if (service == null) service = Robolectric.buildService(FlashLightService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            // Assumes the start intent carries extras: the mode shown is every key in them, such
            // as "strobo".
            serviceMode = String.join(",", intent.getExtras().keySet());
        }
    }

    /** The list of the open popup menu, or null. */
    ListView popupMenu() {
        // A popup menu is taken to be a ListView on any window root whose first adapter item is a
        // MenuItem. It only counts while its window belongs to the shown top screen.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            ListView list = find(WindowManagerGlobal.getInstance().getRootView(name), ListView.class);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0
                    && list.getAdapter().getItem(0) instanceof MenuItem && shownOnTop(list.getContext())) return list;
        }
        return null;
    }

    /**
     * Depth-first, with the view itself checked first. The first match in child order wins.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The open dialog of the screen on top, or null. */
    Dialog dialog() {
        // Only the latest dialog is considered. An older dialog still showing beneath it is not
        // reported.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shownOnTop(dialog.getContext()) ? dialog : null;
    }

    /** Whether a window of this context shows: it belongs to the screen on top, and the app is not left. */
    boolean shownOnTop(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return !away && !screens.isEmpty() && context == top().get();
    }

    String describe() {
        StringBuilder out = new StringBuilder();
        if (screens.isEmpty()) {
            out.append("screen: none, the app is closed\n");
        } else {
            Activity activity = top().get();
            out.append("screen: ").append(activity.getClass().getSimpleName()).append(away ? " (left, in the background)" : "");
            if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                out.append(", keeps the screen on");
            views(activity.findViewById(android.R.id.content), out.append('\n'));
        }
        ListView popup = popupMenu();
        if (popup != null) {
            out.append("popup menu:");
            for (int i = 0; i < popup.getAdapter().getCount(); i++) {
                MenuItem item = (MenuItem) popup.getAdapter().getItem(i);
                out.append(item.isCheckable() ? (item.isChecked() ? " [x] " : " [ ] ") : " ").append(item.getTitle()).append(';');
            }
            out.append('\n');
        }
        if (dialog() != null) views(dialog().findViewById(android.R.id.content), out.append("dialog:\n"));
        // One flip in a step, such as turning the torch on, shows "on". Three or more show
        // "blinking" whatever the final state.
        out.append("torch: ").append(torchChanges > 2 ? "blinking" : torchOn ? "on" : "off");
        out.append(", service: ").append(serviceMode).append(clicked ? ", click sound played" : "").append('\n');
        for (String intent : opened) out.append("opened: ").append(intent).append('\n');
        // Resetting here makes each click sound appear in only one report.
        clicked = false;
        return out.toString();
    }

    /**
     * Every view with an id, except the content frame, gets one line with a two-space indent at
     * any depth. Views without an id are not printed, but their children still are.
     */
    void views(View view, StringBuilder out) {
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            out.append("  ").append(app.getResources().getResourceEntryName(view.getId())).append(':');
            if (view instanceof ImageView) {
                out.append(' ').append(image((ImageView) view));
                // The tint is printed as eight hex digits of ARGB, for example #FF000000 for
                // opaque black.
                if (((ImageView) view).getColorFilter() instanceof PorterDuffColorFilter)
                    out.append(String.format(" tinted #%08X", ((PorterDuffColorFilter) ((ImageView) view).getColorFilter()).getColor()));
            }
            if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
            if (view instanceof TextView) out.append(" \"").append(((TextView) view).getText()).append('"');
            if (view.getBackground() instanceof ColorDrawable)
                out.append(String.format(" background #%08X", ((ColorDrawable) view.getBackground()).getColor()));
            // INVISIBLE and GONE are both reported as "(hidden)".
            out.append(view.getVisibility() == View.VISIBLE ? "\n" : " (hidden)\n");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The name of the drawable that the image was set from. */
    String image(ImageView view) {
        // Uses the resource id the drawable was created from, taken from its shadow. No drawable,
        // or one not loaded from a resource, gives 0 or less and so "none".
        int resource = view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
        return resource <= 0 ? "none" : app.getResources().getResourceEntryName(resource);
    }

    void savePng(String file) throws Exception {
        View root = top().get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the native graphics mode draws the
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
