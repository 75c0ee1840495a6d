package com.obvetor.ibks_config_tool.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The host's part of starting the app (Robolectric stands in for the device): mvn -q
 * test-compile exec:java runs StartRun, which launches ScanActivity as the launcher would.
 */
public class AppRunner {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(StartRun.class);
        for (Failure f : r.getFailures()) {
            System.out.println("FAILURE: " + f);
            System.out.println(f.getTrace());
        }
        // Robolectric leaves a non-daemon main thread behind: exit explicitly.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
