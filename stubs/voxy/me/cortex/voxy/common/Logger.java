/*
 * Stand-in for Voxy's current Logger (the Voxy mod is served by no registry here). Test and example
 * classpath only. info joins its arguments with spaces, logs the line and returns it.
 */
package me.cortex.voxy.common;

import java.util.StringJoiner;

import org.slf4j.LoggerFactory;

public class Logger {
    public static String info(Object... parts) {
        StringJoiner line = new StringJoiner(" ");
        for (Object part : parts) line.add(String.valueOf(part));
        LoggerFactory.getLogger("Voxy").info(line.toString());
        return line.toString();
    }
}
