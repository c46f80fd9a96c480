/*
 * Logs in and syncs as the demo user, then prints to standard output the action bar title, every
 * visible text found in the Home fragment's view tree, and the status bar text.
 */
package com.evrovio.gallogateway.phone;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: run by name (mvn -B test -Dtest=StartApp). Logs the demo user in through the login
 * screen against the web proxy stand-in, accepts the terms and prints what the Home screen shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        LoggedInActivity home = loginAndSync("salesrep", "rep123");
        System.out.println("== " + home.getSupportActionBar().getTitle() + " ==");
        print(home.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG).getView(), "  ");
        System.out.println("status bar: " + ((TextView) home.findViewById(R.id.statustext)).getText());
    }

    /**
     * Walks the tree depth-first: a hidden view is skipped together with all its children, and a
     * view that is not a TextView contributes its content description instead.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0) {
            System.out.println(indent + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children get the same indent as their parent, so the output is a flat list in
                // layout order rather than a nested outline.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
