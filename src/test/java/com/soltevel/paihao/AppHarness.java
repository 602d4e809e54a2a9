/*
 * Base class for the Robolectric screen tests. Before each test it replaces Db's static instance,
 * so each test gets a database tied to its own application. It also offers static helpers that
 * open activities, click, and read back toasts and dialogs. Helpers that trigger UI work idle the
 * main looper afterwards, so the results are in place for the next assertion. take adds tickets
 * directly to the store, and waitFor polls for work that finishes after the triggering call
 * returns.
 */
package com.soltevel.paihao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the screen tests: a fresh Db per test, clicks, dialogs, toasts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Set by freshStore before each test; subclasses use it to arrange and inspect rows directly.
     */
    protected Db db;
    protected Prefs prefs;

    @Before public void freshStore() throws Exception {
        // Db keeps one static instance; each test has a new application and so a new database.
        java.lang.reflect.Field inst = Db.class.getDeclaredField("inst");
        inst.setAccessible(true);
        // Closing the previous instance releases its open database, and clearing the field makes
        // the Db.get below build a new instance for this test's application.
        if (inst.get(null) != null) ((Db) inst.get(null)).close();
        inst.set(null, null);
        db = Db.get(RuntimeEnvironment.getApplication());
        prefs = new Prefs(RuntimeEnvironment.getApplication());
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Takes the activity through create, start and resume with the given intent, which may be
     * null, then drains the looper so work posted during startup has run.
     */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return a;
    }
    static MainActivity main() { return open(MainActivity.class, null); }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); idle(); }
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * Needs an AlertDialog to have been shown; clicks its positive button, then runs whatever that
     * click posts.
     */
    static void confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }
    /**
     * Clicks the list item at that index in the latest dialog.
     */
    static void pick(int item) { shadowOf(dialog()).clickOnItem(item); idle(); }
    /**
     * Removes and returns the next intent the activity started, so each call consumes one.
     */
    static Intent started(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /**
     * Every child must be a TextView, or the cast throws.
     */
    static List<String> texts(ViewGroup g) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) l.add(((TextView) g.getChildAt(i)).getText().toString());
        return l;
    }

    /** Takes a ticket one millisecond after the last, as tickets are ordered by their time. */
    Db.Ticket take(int zoneIndex) throws InterruptedException {
        // Two milliseconds rather than one makes the next timestamp strictly later even when the
        // clock's granularity is coarse.
        Thread.sleep(2);
        return db.takeTicket(db.zones().get(zoneIndex).id);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms intervals, about five seconds, idling the main looper
        // each round so posts from other threads run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
        assertTrue(done.getAsBoolean());
    }
}
