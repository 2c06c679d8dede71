/*
 * Stand-in for Voxy's VoxyCommon (the Voxy mod is served by no registry here). Test and example
 * classpath only. isAvailable answers true once the stand-in's own start has run.
 */
package me.cortex.voxy.commonImpl;

public class VoxyCommon {
    private static volatile boolean started;

    public static void start() {
        started = true;
    }

    public static boolean isAvailable() {
        return started;
    }
}
