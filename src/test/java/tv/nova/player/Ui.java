/*
 * Drives MainActivity under Robolectric the way a user would, with settle called after every
 * action. settle alternates running the main looper with short real sleeps, so results that
 * background threads post are delivered before a test looks at the screen. startBehindGate clears
 * what the previous test left: its activities' players and the static format map. relaunch then
 * builds the activity and runs the startup work that activation would run. The click helpers find
 * their target by walking the view tree from the decor view, and text reads that tree for failure
 * messages.
 */
package tv.nova.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import app.ui2.PlaybackUtils;
import app.ui2.StartupLoader;
import stubs.StandIns;

/** Test helpers: start the app behind the licence gate, let background work land, read the screen. */
final class Ui {
    private Ui() {}

    /**
     * Every activity built by relaunch since the last startBehindGate. The list is kept only so
     * the next startBehindGate can stop their players, and relaunch alone never clears it.
     */
    private static final List<MainActivity> started = new ArrayList<>();

    /** Starts MainActivity (which shows the licence screen) and runs what a successful activation runs. */
    static MainActivity startBehindGate() throws Exception {
        StandIns.shared();
        // The players of the previous test's activities would otherwise keep running beside this one.
        for (MainActivity earlier : started) earlier.playerController.stopPlayback();
        started.clear();
        // The remembered stream formats live in a static map, which a real process starts without.
        synchronized (PlaybackUtils.workingFormats) {
            PlaybackUtils.workingFormats.clear();
            PlaybackUtils.initialized = false;
        }
        return relaunch();
    }

    /** A new start of the app behind the gate, which connects the saved service by itself. */
    static MainActivity relaunch() throws Exception {
        // setup() takes the activity through create, start and resume, so the licence screen is
        // already on show when StartupLoader runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        started.add(activity);
        // StartupLoader runs on this thread rather than through the licence screen. settle then
        // delivers whatever it posted to the main looper.
        new StartupLoader(activity, 2).run();
        settle();
        return activity;
    }

    static void connectXtream(MainActivity activity, String user, String password) throws Exception {
        connectXtream(activity, StandIns.shared().iptvUrl(), user, password);
    }

    /** Fills in the Xtream form with this server address and presses connect. */
    static void connectXtream(MainActivity activity, String server, String user, String password) throws Exception {
        activity.menuController.serverField.setText(server);
        activity.menuController.usernameField.setText(user);
        activity.menuController.passwordField.setText(password);
        // performClick runs the connect listener on this thread. settle afterwards lets anything
        // the click started off the main thread post its result back.
        activity.menuController.connectButton.performClick();
        settle();
    }

    /** Runs the main looper while background threads finish and post their results. */
    static void settle() throws InterruptedException {
        // 30 rounds of idle plus a 50 ms sleep give background threads about 1.5 s of real time.
        // Each idle runs what has been posted so far, and the final idle catches what was posted
        // during the last sleep.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on in 100 ms steps, giving the player's threads and the stand-ins real time to answer. */
    static void advanceUntil(BooleanSupplier done, long maxMs) throws InterruptedException {
        // Each step moves the paused main looper's clock on by 100 ms, running the delayed
        // messages due by then, and sleeps 10 ms of real time. For example, maxMs 1000 allows at
        // most 10 steps and about 100 ms of real sleep. On timeout the method simply returns, so
        // callers must check their condition themselves.
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * The visible text of the screen, one TextView per line in tree order. An empty TextView still
     * adds an empty line.
     */
    static String text(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children, even children that are
        // visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    static View find(View view, String text) {
        // Returns the first match in depth-first order. Unlike collect, it also finds views that
        // are not visible. contentEquals compares characters only, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing text, or the nearest clickable parent of it (e.g. a home tile). */
    static void click(MainActivity activity, String text) throws InterruptedException {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("Not on screen: " + text + "\n" + text(activity));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Picks a live TV category in the category list, as a click on its row does. */
    static void chooseCategory(MainActivity activity, String category) throws InterruptedException {
        android.widget.ListView list = activity.contentLoader.listView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares the adapter's item object itself with the name, so this works only while
            // the adapter's items are the category strings.
            if (category.equals(list.getAdapter().getItem(i))) {
                // With a null view, performItemClick still calls the list's item-click listener,
                // with position and id both i, so the row need not be laid out.
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("No category " + category);
    }

    /** Opens the settings screen through the header's gear button and shows the section named. */
    static void openSettings(MainActivity activity, String section) throws InterruptedException {
        java.util.ArrayList<View> gear = new java.util.ArrayList<>();
        // Searches content descriptions rather than shown text, which is all that find matches on.
        activity.getWindow().getDecorView().findViewsWithText(gear, "Settings", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (gear.isEmpty()) throw new AssertionError("No settings button\n" + text(activity));
        gear.get(0).performClick();
        settle();
        // The section is chosen by giving focus to the view that shows its name. If no such view
        // exists, find returns null and this line throws NullPointerException.
        find(activity.getWindow().getDecorView(), section).requestFocus();
        settle();
    }
}
