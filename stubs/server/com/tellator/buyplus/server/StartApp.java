// The start command: the backend stand-in on 127.0.0.1 and the app in Robolectric from its launcher.
package com.tellator.buyplus.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tellator.buyplus.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer.start(URI.create(System.getProperty("buyplus.server")).getPort());
        try {
            Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            Intent next = null;
            for (int i = 0; i < 250 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(screen).getNextStartedActivity();
                Thread.sleep(20);
            }
            System.out.println("Started " + screen.getClass().getSimpleName() + ", which opened "
                    + (next == null ? "nothing" : next.getComponent().getShortClassName()));
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                System.out.println("Showing " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
            }
        } finally {
            BackendServer.stop();
        }
    }
}
