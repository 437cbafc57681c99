package com.tornero.biz.customer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app in its host, Robolectric, the way a launcher does, and prints the screen it
 * opens. Robolectric can only be driven through JUnit, so this runs LaunchTest.
 */
public final class RunApp {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(LaunchTest.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
