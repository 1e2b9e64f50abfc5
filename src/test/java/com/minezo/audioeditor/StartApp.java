package com.minezo.audioeditor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches the app from SplashActivity under Robolectric, with the stand-ins of stubs/
 * registered in robolectric.properties, and prints what the screen shows. Run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        HomeActivity home = AppRun.start();
        // The fragment in fragment_holder is the screen currently shown.
        System.out.println("HomeActivity shows " + home.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_holder).getClass().getSimpleName() + ":");
        print(home.findViewById(R.id.fragment_holder));
    }

    /**
     * Prints the visible TextViews depth-first. A TextView is not a ViewGroup, so recursion stops
     * at it.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
