package com.norlenex.nubo;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): launches the app from its launcher against the cloud stand-in and
 * prints each screen it reaches, saving a picture of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    @Test
    public void start() throws Exception {
        Activity screen = AppRun.launch();
        show(screen);
        show(AppRun.next());
    }

    private static void show(Activity screen) throws Exception {
        String name = screen.getClass().getSimpleName();
        System.out.println("Screen: " + name + " -> " + AppRun.screenshot(screen, name));
    }
}
