/*
 * Builds FroggieCPA on the Robolectric application, sends a pixel and an action using the values
 * of the ccid and action system properties, then waits for two log lines under FroggieCPA's tag
 * and prints them.
 */
package com.tordavik.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The library as an app uses it: sends the pixel and the action for the system properties ccid and
 * action, and prints what FroggieCPA logged. Start the ad server's stand-in first (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class FroggieCPAExample {

    @Test
    public void run() throws InterruptedException {
        FroggieCPA froggie = new FroggieCPA(RuntimeEnvironment.getApplication());
        froggie.launchPixel(System.getProperty("ccid"));
        froggie.launchAction(System.getProperty("ccid"), System.getProperty("action"));
        // This waits up to 30 seconds. A missing property passes null, which still gives one
        // warning line per call, as the null test in FroggieCPATest shows.
        for (ShadowLog.LogItem item : FroggieCPATest.awaitLogs(2)) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }
}
