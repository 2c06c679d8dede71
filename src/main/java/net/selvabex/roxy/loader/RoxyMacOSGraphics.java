/*
 * Decides at startup whether Voxy may start on the current OpenGL context, and keeps the outcome
 * in one shared, volatile StartupStatus snapshot. On systems other than macOS, canInitializeVoxy
 * always returns true and leaves the state NOT_CHECKED. On macOS it probes GL entry points and
 * moves the state to CHECKING_VOXY or UNSUPPORTED_GRAPHICS. onVoxyInitialized must run afterwards:
 * it acts only from CHECKING_VOXY and replaces that state with Voxy's own availability result.
 * Readers call startupStatus() and ask the record for a warning key, which stays null until a
 * final state is reached.
 */
package net.selvabex.roxy.loader;

import java.util.Locale;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RoxyMacOSGraphics {
    private static final Logger LOGGER = LoggerFactory.getLogger("Roxy");
    /**
     * The starting snapshot holds only the JVM's OS and architecture, with an empty renderer and
     * version. Every update replaces the whole record, so a reader never sees old and new fields
     * mixed.
     */
    private static volatile StartupStatus startupStatus = new StartupStatus(
            StartupState.NOT_CHECKED,
            System.getProperty("os.name", ""),
            System.getProperty("os.arch", ""),
            "",
            ""
    );

    private RoxyMacOSGraphics() {
    }

    public static boolean canInitializeVoxy() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (!os.contains("mac") && !os.contains("darwin")) return true;

        // LWJGL's GL.getCapabilities needs a current OpenGL context on the calling thread, so this
        // must run on the render thread after the context exists.
        GLCapabilities capabilities = GL.getCapabilities();
        String renderer = GL11.glGetString(GL11.GL_RENDERER);
        String openGlVersion = GL11.glGetString(GL11.GL_VERSION);
        LOGGER.info(
                "macOS graphics: renderer={}, OpenGL={}, JVM architecture={}",
                renderer,
                openGlVersion,
                System.getProperty("os.arch")
        );

        // A zero function address means the context does not expose that entry point. All six must
        // be present, so one missing function disables Voxy.
        boolean supported = capabilities.glDispatchComputeIndirect != 0L
                && capabilities.glMultiDrawElementsIndirectCountARB != 0L
                && capabilities.glCreateBuffers != 0L
                && capabilities.glNamedBufferStorage != 0L
                && capabilities.glCreateTextures != 0L
                && capabilities.glTextureView != 0L;
        // Only the macOS path writes here, and it stores the lower-cased OS name, unlike the
        // starting record.
        startupStatus = new StartupStatus(
                supported ? StartupState.CHECKING_VOXY : StartupState.UNSUPPORTED_GRAPHICS,
                os,
                System.getProperty("os.arch", ""),
                renderer,
                openGlVersion
        );
        if (!supported) LOGGER.warn("Voxy rendering disabled: this macOS OpenGL context lacks compute, GPU-counted indexed draws, or modern buffer/texture operations. Set up the macOS compatibility bundle using Roxy-macOS-compat/setup-guide.md. Minecraft and Sodium can continue using this context.");
        return supported;
    }

    /**
     * Every state other than CHECKING_VOXY returns early: not checked, non-macOS, unsupported
     * graphics, or already resolved. So a repeated call changes nothing.
     */
    public static void onVoxyInitialized() {
        StartupStatus previous = startupStatus;
        if (previous.state() != StartupState.CHECKING_VOXY) return;

        StartupState result;
        try {
            // Uses the thread's context loader and falls back to this class's loader. Passing
            // false to forName avoids running Voxy's static initializers just for this lookup.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = RoxyMacOSGraphics.class.getClassLoader();
            Class<?> common = Class.forName("me.cortex.voxy.commonImpl.VoxyCommon", false, loader);
            // Boolean.TRUE.equals treats a null or non-Boolean return as unavailable instead of
            // throwing.
            boolean available = Boolean.TRUE.equals(common.getMethod("isAvailable").invoke(null));
            result = available ? StartupState.AVAILABLE : StartupState.VOXY_UNAVAILABLE;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // A missing class or method, a failed invoke, or a linkage error all become
            // UNVERIFIED, so none of them propagates into startup.
            result = StartupState.UNVERIFIED;
            LOGGER.warn("Could not read Voxy's completed macOS startup status", exception);
        }
        // Keeps the OS, architecture, renderer and version found by the probe; only the state
        // changes.
        startupStatus = new StartupStatus(
                result,
                previous.osName(),
                previous.architecture(),
                previous.renderer(),
                previous.openGlVersion()
        );
        LOGGER.info("macOS Voxy startup status: {}", result);
    }

    public static StartupStatus startupStatus() {
        return startupStatus;
    }

    public enum StartupState {
        NOT_CHECKED,
        CHECKING_VOXY,
        UNSUPPORTED_GRAPHICS,
        VOXY_UNAVAILABLE,
        UNVERIFIED,
        AVAILABLE
    }

    public record StartupStatus(
            StartupState state,
            String osName,
            String architecture,
            String renderer,
            String openGlVersion
    ) {
        /**
         * Reads the JVM's architecture property, not the hardware. "aarch64" or "arm64" in any
         * letter case gives true; "x86_64" gives false.
         */
        public boolean nativeArm64() {
            return architecture.equalsIgnoreCase("aarch64") || architecture.equalsIgnoreCase("arm64");
        }

        /**
         * A native ARM JVM counts as Apple Silicon. So does a renderer string with "apple m" and
         * digits, such as "Apple M2 Pro", which lets an x86_64 JVM still be recognised.
         */
        public boolean appleSilicon() {
            String os = osName.toLowerCase(Locale.ROOT);
            if (!os.contains("mac") && !os.contains("darwin")) return false;
            return nativeArm64()
                    || (renderer != null
                    && renderer.toLowerCase(Locale.ROOT).matches(".*apple m[0-9]+.*"));
        }

        /**
         * Returns null off Apple Silicon or while no final verdict exists. A non-native JVM
         * outranks every state: an x86_64 JVM in state AVAILABLE still gets
         * "macos-java-architecture". AVAILABLE on a native JVM reaches the default branch and
         * gives null.
         */
        public String warningId() {
            if (!appleSilicon() || state == StartupState.NOT_CHECKED || state == StartupState.CHECKING_VOXY) return null;
            if (!nativeArm64()) return "macos-java-architecture";
            return switch (state) {
                case UNSUPPORTED_GRAPHICS -> "macos-unsupported-graphics";
                case VOXY_UNAVAILABLE -> "macos-voxy-unavailable";
                case UNVERIFIED -> "macos-startup-unverified";
                default -> null;
            };
        }
    }
}
