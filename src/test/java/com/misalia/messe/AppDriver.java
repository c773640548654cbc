package com.misalia.messe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.AdapterView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.NavDrawerItem;
import com.misalia.messe.ui.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;

/**
 * Drives the app as a user would, from the launcher SplashActivity, against the stand-in fair
 * server (stubs/server), which it starts and stops as a separate process on port 8765, the port of
 * the config address in res/values/config.xml.
 */
public final class AppDriver {

    public static final int PORT = 8765;
    /** The requests the server logged, "GET /path 200", oldest first. */
    public static final java.util.List<String> REQUESTS = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static Process sServer;
    private static ActivityController<? extends Activity> sDashboard;

    private AppDriver() {
    }

    public static synchronized void startServer() throws Exception {
        if (sServer != null && sServer.isAlive()) {
            return;
        }
        sServer = new ProcessBuilder("java", "stubs/server/FairServer.java", String.valueOf(PORT))
                .redirectErrorStream(true).start();
        final java.io.BufferedReader log = new java.io.BufferedReader(new java.io.InputStreamReader(sServer.getInputStream()));
        new Thread(() -> log.lines().forEach(line -> {
            System.out.println(line);
            REQUESTS.add(line);
        })).start();
        Runtime.getRuntime().addShutdownHook(new Thread(AppDriver::stopServer));
        for (int i = 0; i < 200 && !serverUp(); i++) {
            Thread.sleep(100);
        }
    }

    public static synchronized void stopServer() {
        if (sServer != null) {
            sServer.destroy();
            try {
                sServer.waitFor();
            } catch (InterruptedException ignored) {
            }
            sServer = null;
        }
    }

    private static boolean serverUp() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper and lets background tasks work, for about the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Starts the app with the given intent (null: as the launcher does), picks the fair with the
     * given title in the fair list (null: the first), answers the update question with
     * {@code update}, and returns the dashboard activity that the splash starts, or null when the
     * splash stops at a dialog (then {@link #dialog()} tells which).
     */
    public static Activity start(Intent intent, String fairTitle, boolean update, String shots) {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        boolean picked = false;
        for (int i = 0; i < 600; i++) {
            run(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                shot(splash, shots, "splash");
                sDashboard = Robolectric.buildActivity(activityClass(next), next).setup();
                run(1000);
                return sDashboard.get();
            }
            Dialog dialog = dialog();
            if (dialog instanceof android.app.AlertDialog
                    && ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
                shot(splash, shots, "update-question");
                ((android.app.AlertDialog) dialog).getButton(update ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
            } else if (dialog != null) {
                shot(splash, shots, "error");
                return null;
            }
            AdapterView<?> fairs = visibleFairList(splash);
            if (!picked && fairs != null && fairs.getAdapter() != null && fairs.getAdapter().getCount() > 0) {
                shot(splash, shots, "fair-list");
                fairs.performItemClick(null, position(fairs.getAdapter(), fairTitle), 0);
                picked = true;
            }
        }
        return null;
    }

    private static AdapterView<?> visibleFairList(Activity splash) {
        View list = splash.findViewById(R.id.fairList);
        View grid = splash.findViewById(R.id.fairGrid);
        View listContainer = splash.findViewById(R.id.listContainer);
        if (listContainer.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (grid.getVisibility() == View.VISIBLE) {
            return (AdapterView<?>) grid;
        }
        return list.getVisibility() == View.VISIBLE
                ? ((StickyListHeadersListView) list).getWrappedList() : null;
    }

    private static int position(android.widget.Adapter adapter, String fairTitle) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FairConfiguration
                    && (fairTitle == null || fairTitle.equals(((FairConfiguration) item).getTitle()))) {
                return i;
            }
        }
        throw new AssertionError("no fair " + fairTitle + " in the list");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes the started dashboard anew from its saved state, as a turn does; returns the new one. */
    public static FragmentActivity recreate() {
        sDashboard.recreate();
        run(1000);
        return (FragmentActivity) sDashboard.get();
    }

    /**
     * Picks the dashboard's drawer item with the given title (phone: the navigation drawer of
     * DashboardActivity; tablet: the DashboardFragment list of TabletActivity), then lets it work.
     */
    public static void openDrawerItem(Activity dashboard, String title) {
        StickyListHeadersListView drawer = (StickyListHeadersListView) dashboard.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(((NavDrawerItem) drawer.getAdapter().getItem(i)).getTitle())) {
                drawer.getWrappedList().performItemClick(null, i, 0);
                run(1000);
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** The screen on top: the fragment in the phone's frame_container or the tablet's right pane. */
    public static Fragment screen(FragmentActivity dashboard) {
        Fragment phone = dashboard.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return phone != null ? phone : dashboard.getSupportFragmentManager().findFragmentById(R.id.rightContainer);
    }

    /** Saves what the activity shows as target/screens/<folder>/<name>.png; a null folder saves nothing. */
    public static void shot(Activity activity, String folder, String name) {
        if (folder == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        File file = save(root, width, height, folder, name);
        System.out.println("Screen up: " + activity.getClass().getSimpleName() + " (" + name + ") -> " + file);
    }

    /** The first view with the given id that is shown in the activity's window, or null. */
    public static View shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Saves what a dialog shows as target/screens/<folder>/<name>.png (a dialog has its own window). */
    public static void shot(Dialog dialog, String folder, String name) {
        View root = dialog.getWindow().getDecorView();
        save(root, Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), folder, name);
    }

    /** Draws the view at the given size into target/screens/<folder>/<name>.png and returns the file. */
    private static File save(View root, int width, int height, String folder, String name) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + folder, name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** The first TextView below the view (or the view itself) that shows the text, or null. */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
