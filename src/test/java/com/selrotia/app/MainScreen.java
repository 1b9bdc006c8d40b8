/*
 * Reuses AgentActivityTest.screen for the printed text, so the output shows the same labels and
 * messages the tests assert on, with EditText contents left out. AgentRequests.stop then ends
 * anything the launch started.
 */
package com.selrotia.app;

import android.app.Activity;

import com.selrotia.standin.RelayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command (see README): launches the app under Robolectric beside the relay stand-in and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreen {
    @Test public void show() throws Exception {
        // The return value is unused; the call only makes sure the relay is running before the
        // activity starts.
        RelayStandIn.shared();
        Activity activity = Robolectric.buildActivity(AgentActivity.class).setup().get();
        System.out.println("=== " + activity.getTitle() + " ===\n" + AgentActivityTest.screen(activity));
        AgentRequests.stop();
    }
}
