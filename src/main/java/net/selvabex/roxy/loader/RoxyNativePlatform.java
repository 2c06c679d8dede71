/*
 * Decides whether a jar path belongs to the running OS and CPU, judged by its
 * "-natives-<platform>" classifier. Jars without that marker, and operating systems not recognised
 * here, always pass. On a recognised OS, the jar must match both the platform and the normalised
 * architecture exactly.
 */
package net.selvabex.roxy.loader;

import java.util.Locale;

final class RoxyNativePlatform {
    private RoxyNativePlatform() {
    }

    /**
     * The path is switched to forward slashes and lower case so that Windows paths and mixed-case
     * names compare alike.
     */
    static boolean isCurrentPlatformJar(String path, String osName, String osArch) {
        String normalized = path.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (!normalized.contains("-natives-")) return true;

        String os = osName.toLowerCase(Locale.ROOT);
        String architecture = normalizeArchitecture(osArch);
        // The macOS test must come first because "darwin" also contains "win". On macOS, both
        // "macos" and "osx" classifiers are accepted.
        if (os.contains("mac") || os.contains("darwin")) {
            return matchesNativePlatform(normalized, "macos", architecture)
                    || matchesNativePlatform(normalized, "osx", architecture);
        }
        if (os.contains("win")) {
            return matchesNativePlatform(normalized, "windows", architecture);
        }
        if (os.contains("linux") || os.contains("unix")) {
            return matchesNativePlatform(normalized, "linux", architecture);
        }
        return true;
    }

    /**
     * Maps JVM architecture names onto the classifier vocabulary. An unknown name becomes "other",
     * which no classifier yields, so every natives jar is rejected on that CPU.
     */
    private static String normalizeArchitecture(String architecture) {
        return switch (architecture.toLowerCase(Locale.ROOT)) {
            case "arm64", "aarch64" -> "arm64";
            case "arm32", "arm", "armv7l" -> "arm32";
            case "amd64", "x86_64", "x64" -> "x86_64";
            case "x86", "i386", "i486", "i586", "i686" -> "x86";
            default -> "other";
        };
    }

    /**
     * The text after the marker must be exactly one known suffix. For example,
     * "lwjgl-natives-macos-arm64.jar" leaves "-arm64.jar", which gives arm64. Any extra trailing
     * text, such as "-patch.jar", rejects the jar.
     */
    private static boolean matchesNativePlatform(String path, String platform, String architecture) {
        String marker = "-natives-" + platform;
        int platformIndex = path.indexOf(marker);
        if (platformIndex < 0) return false;

        String classifier = path.substring(platformIndex + marker.length());
        String nativeArchitecture;
        if (classifier.equals("-arm64.jar") || classifier.equals("-aarch64.jar")) {
            nativeArchitecture = "arm64";
        } else if (classifier.equals("-arm32.jar") || classifier.equals("-arm.jar")) {
            nativeArchitecture = "arm32";
        } else if (classifier.equals("-x86_64.jar") || classifier.equals("-x64.jar")) {
            nativeArchitecture = "x86_64";
        } else if (classifier.equals("-x86.jar")) {
            nativeArchitecture = "x86";
        } else if (classifier.equals(".jar")) {
            // A natives jar without an architecture suffix is treated as x86_64.
            nativeArchitecture = "x86_64";
        } else {
            return false;
        }

        return architecture.equals(nativeArchitecture);
    }
}
