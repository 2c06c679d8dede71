/*
 * These tests check the startup states that RoxyMacOSGraphics records for a Mac and the warning id
 * that each status maps to. The Mac check runs against a real OpenGL context on a hidden GLFW
 * window, with os.name and os.arch overridden, and each canInitializeVoxy call is followed by
 * onVoxyInitialized. Everything changed along the way is put back in a finally block.
 */
package net.selvabex.roxy.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.GLFW_FALSE;
import static org.lwjgl.glfw.GLFW.GLFW_VISIBLE;
import static org.lwjgl.glfw.GLFW.glfwCreateWindow;
import static org.lwjgl.glfw.GLFW.glfwDestroyWindow;
import static org.lwjgl.glfw.GLFW.glfwInit;
import static org.lwjgl.glfw.GLFW.glfwMakeContextCurrent;
import static org.lwjgl.glfw.GLFW.glfwTerminate;
import static org.lwjgl.glfw.GLFW.glfwWindowHint;
import static org.lwjgl.system.MemoryUtil.NULL;

import me.cortex.voxy.commonImpl.VoxyCommon;
import net.selvabex.roxy.loader.RoxyMacOSGraphics.StartupState;
import net.selvabex.roxy.loader.RoxyMacOSGraphics.StartupStatus;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

class RoxyMacOSGraphicsTest {
    @Test
    void macStartCheckProbesTheContextAndRecordsVoxysResult() {
        // With the host's own OS properties and no context yet, the check lets Voxy start and
        // records nothing.
        assertTrue(RoxyMacOSGraphics.canInitializeVoxy());
        assertEquals(StartupState.NOT_CHECKED, RoxyMacOSGraphics.startupStatus().state());

        assertTrue(glfwInit());
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        long window = glfwCreateWindow(64, 64, "Roxy", NULL, NULL);
        assertNotEquals(NULL, window);
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        Thread thread = Thread.currentThread();
        ClassLoader contextLoader = thread.getContextClassLoader();
        try {
            System.setProperty("os.name", "Mac OS X");
            System.setProperty("os.arch", "aarch64");
            assertTrue(RoxyMacOSGraphics.canInitializeVoxy());
            StartupStatus checking = RoxyMacOSGraphics.startupStatus();
            // A Mac on aarch64 is probed straight away, and the renderer and version strings must
            // be the ones GL itself reports.
            assertEquals(StartupState.CHECKING_VOXY, checking.state());
            assertEquals(GL11.glGetString(GL11.GL_RENDERER), checking.renderer());
            assertEquals(GL11.glGetString(GL11.GL_VERSION), checking.openGlVersion());

            // This loader has no parent, so it sees only the bootstrap classes, and the result has
            // to be recorded as UNVERIFIED.
            thread.setContextClassLoader(new ClassLoader(null) {
            });
            RoxyMacOSGraphics.onVoxyInitialized();
            assertEquals(StartupState.UNVERIFIED, RoxyMacOSGraphics.startupStatus().state());
            thread.setContextClassLoader(contextLoader);

            RoxyMacOSGraphics.canInitializeVoxy();
            RoxyMacOSGraphics.onVoxyInitialized();
            // VoxyCommon has not been started yet, so this is reported as unavailable.
            assertEquals(StartupState.VOXY_UNAVAILABLE, RoxyMacOSGraphics.startupStatus().state());

            RoxyMacOSGraphics.canInitializeVoxy();
            // VoxyCommon's started flag is static and is never reset, so this case has to come
            // last.
            VoxyCommon.start();
            RoxyMacOSGraphics.onVoxyInitialized();
            assertEquals(StartupState.AVAILABLE, RoxyMacOSGraphics.startupStatus().state());
        } finally {
            thread.setContextClassLoader(contextLoader);
            System.setProperty("os.name", osName);
            System.setProperty("os.arch", osArch);
            glfwDestroyWindow(window);
            glfwTerminate();
        }
    }

    @Test
    void warningIdRules() {
        // Each status takes its arguments in the order state, OS name, architecture, renderer and
        // OpenGL version.
        assertNull(new StartupStatus(StartupState.UNVERIFIED, "linux", "aarch64", "llvmpipe", "4.5").warningId());
        // An Intel Mac with a non-Apple renderer gets no warning.
        assertNull(new StartupStatus(StartupState.UNVERIFIED, "mac os x", "x86_64", "AMD Radeon Pro", "4.1").warningId());
        // No warning is given while the check is still in progress.
        assertNull(new StartupStatus(StartupState.CHECKING_VOXY, "mac os x", "aarch64", "Apple M2", "4.1").warningId());
        // An x86_64 JVM with an Apple renderer gets the architecture warning even when Voxy is
        // available.
        assertEquals("macos-java-architecture",
                new StartupStatus(StartupState.AVAILABLE, "mac os x", "x86_64", "Apple M2 Pro", "4.1").warningId());
        assertEquals("macos-unsupported-graphics",
                new StartupStatus(StartupState.UNSUPPORTED_GRAPHICS, "mac os x", "aarch64", "Apple M2", "4.1").warningId());
        assertEquals("macos-voxy-unavailable",
                new StartupStatus(StartupState.VOXY_UNAVAILABLE, "mac os x", "aarch64", "Apple M2", "4.1").warningId());
        // The architecture string "arm64" counts the same as "aarch64" here.
        assertEquals("macos-startup-unverified",
                new StartupStatus(StartupState.UNVERIFIED, "mac os x", "arm64", "Apple M2", "4.1").warningId());
        assertNull(new StartupStatus(StartupState.AVAILABLE, "mac os x", "aarch64", "Apple M2", "4.1").warningId());
    }
}
