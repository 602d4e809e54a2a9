/*
 * Runs the app's main screen once under Robolectric and writes its visible text to standard
 * output. main hands this class to JUnitCore, which runs its single test, showMainScreen. That
 * test binds PrinterStandIn to System.out through registerPrinter before the activity is created,
 * so a bind made during startup can find it. It then drains the main looper and walks the content
 * view with print. registerPrinter is public so the print tests can reuse it with their own
 * stream.
 */
package com.soltevel.paihao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import woyou.aidlservice.jiuiv5.PrinterStandIn;

/**
 * The start: launches MainActivity in Robolectric, the app's host on these machines, with the
 * print service stand-in bound where the device's system would bind it, and prints what the main
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Prints each failure's stack trace to standard error, then exits with 0 only when every test
     * passed and 1 otherwise, so a calling script can check the status.
     */
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Binds the stand-in for the intent that Printer binds first; its slips go to paper. */
    public static void registerPrinter(java.io.PrintStream paper) {
        // Registers, on the application's shadow, this PrinterStandIn instance as the binder
        // returned when an intent with this action and package is bound.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5"),
                new ComponentName("woyou.aidlservice.jiuiv5", PrinterStandIn.class.getName()),
                new PrinterStandIn(paper));
    }

    @Test
    public void showMainScreen() {
        registerPrinter(System.out);
        Activity a = Robolectric.setupActivity(MainActivity.class);
        // Startup can post work to the main looper; idling runs it so the text printed below
        // reflects that work.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + a.getTitle());
        // android.R.id.content holds the activity's own layout, so the title line is followed by
        // the screen's text from top to bottom.
        print(a.findViewById(android.R.id.content));
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped together with its whole
     * subtree.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                // TextView children of a horizontal LinearLayout are collected into one row of
                // bracketed cells, so buttons labelled X and Y give "[X] [Y]". Any other child is
                // printed through recursion on its own lines, ahead of the row.
                if (c instanceof TextView && g instanceof LinearLayout
                        && ((LinearLayout) g).getOrientation() == LinearLayout.HORIZONTAL) {
                    row.append("[").append(((TextView) c).getText()).append("] ");
                } else print(c);
            }
            // trim drops the trailing space after the last cell, and a group with no such children
            // prints no row.
            if (row.length() > 0) System.out.println(row.toString().trim());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Only TextViews with non-empty text reach this line; other leaf views and empty texts
            // print nothing.
            System.out.println(((TextView) v).getText());
        }
    }
}
