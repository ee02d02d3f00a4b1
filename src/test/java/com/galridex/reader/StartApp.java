package com.galridex.reader;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the real app under Robolectric against the backend
 * replacement and prints the screen it reaches and the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun.backend();
        Activity screen = AppRun.launch();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        for (String text : AppRun.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
