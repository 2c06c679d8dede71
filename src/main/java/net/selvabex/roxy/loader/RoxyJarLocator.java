/*
 * The loader's entry: it is handed every jar the loader found and returns the jars to load. Another
 * platform's natives jars are left out (RoxyNativePlatform), the Voxy SeedGen 0.3.0 jar is replaced
 * by its rewritten copy (SeedGenVoxyJarPatch), and every other jar is kept as it is, in order.
 */
package net.selvabex.roxy.loader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class RoxyJarLocator {
    private RoxyJarLocator() {
    }

    /**
     * An IOException from the rewrite, such as a refused SeedGen layout, goes to the loader.
     */
    public static List<Path> locate(List<Path> jars) throws IOException {
        String osName = System.getProperty("os.name", "");
        String osArch = System.getProperty("os.arch", "");
        List<Path> located = new ArrayList<>();
        for (Path jar : jars) {
            if (!RoxyNativePlatform.isCurrentPlatformJar(jar.toString(), osName, osArch)) continue;
            Path patched = SeedGenVoxyJarPatch.patch(jar);
            located.add(patched != null ? patched : jar);
        }
        return located;
    }
}
