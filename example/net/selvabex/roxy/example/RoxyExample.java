/*
 * The one short example. It does the hosts' part and calls the mod where they would: the mod loader
 * handing over the jars of a folder, Minecraft and Voxy at client start on a hidden GLFW window's
 * OpenGL context, and Voxy's model bake and upload. It holds no logic of the mod's own.
 * Arguments: FOLDER [OS-NAME ARCH]; an OS name and architecture play a Mac once LWJGL has loaded.
 */
package net.selvabex.roxy.example;

import static org.lwjgl.glfw.GLFW.GLFW_FALSE;
import static org.lwjgl.glfw.GLFW.GLFW_VISIBLE;
import static org.lwjgl.glfw.GLFW.glfwCreateWindow;
import static org.lwjgl.glfw.GLFW.glfwDestroyWindow;
import static org.lwjgl.glfw.GLFW.glfwInit;
import static org.lwjgl.glfw.GLFW.glfwMakeContextCurrent;
import static org.lwjgl.glfw.GLFW.glfwTerminate;
import static org.lwjgl.glfw.GLFW.glfwWindowHint;
import static org.lwjgl.system.MemoryUtil.NULL;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import me.cortex.voxy.client.core.model.ModelFactory.ModelBakeResultUpload;
import me.cortex.voxy.common.util.MemoryBuffer;
import me.cortex.voxy.commonImpl.VoxyCommon;
import net.selvabex.roxy.loader.RoxyJarLocator;
import net.selvabex.roxy.loader.RoxyMacOSGraphics;
import net.selvabex.roxy.loader.RoxyMacOSGraphics.StartupStatus;
import net.selvabex.roxy.tfc.TfcModelLighting;
import net.selvabex.roxy.tfc.TfcVoxyBridge;
import net.selvabex.roxy.tfc.TfcVoxyUploadPatch;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryUtil;

public final class RoxyExample {
    private RoxyExample() {
    }

    public static void main(String[] args) throws IOException {
        // As the mod loader: every jar of the folder, one at a time so each outcome can be named.
        List<Path> jars;
        try (Stream<Path> files = Files.list(Path.of(args[0]))) {
            jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            List<Path> located = RoxyJarLocator.locate(List.of(jar));
            if (located.isEmpty()) {
                System.out.println("left out: " + jar.getFileName());
            } else if (located.get(0).equals(jar)) {
                System.out.println("loads: " + jar.getFileName());
            } else {
                System.out.println("loads: " + jar.getFileName() + " as its rewritten copy " + located.get(0));
            }
        }

        // As Minecraft and Voxy at client start.
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start: is there a display?");
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        long window = glfwCreateWindow(64, 64, "Roxy example", NULL, NULL);
        if (window == NULL) throw new IllegalStateException("No OpenGL context could be made");
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        if (args.length >= 3) {
            System.setProperty("os.name", args[1]);
            System.setProperty("os.arch", args[2]);
        }
        boolean voxyMayStart = RoxyMacOSGraphics.canInitializeVoxy();
        if (voxyMayStart) VoxyCommon.start();
        RoxyMacOSGraphics.onVoxyInitialized();
        StartupStatus status = RoxyMacOSGraphics.startupStatus();
        System.out.println("Voxy may start: " + voxyMayStart + "; status " + status.state()
                + " (renderer '" + status.renderer() + "'); warning id " + status.warningId());
        glfwDestroyWindow(window);
        glfwTerminate();

        // As Voxy's model bake: a TFC variant, then a plain model.
        int[] variant = new int[3];
        TfcVoxyBridge.bakeVariant(41, 0x5a8f3c, () -> {
            variant[0] = TfcModelLighting.modelKey(0xffffff);
            variant[1] = TfcModelLighting.modelTint(0xffffff);
            variant[2] = TfcModelLighting.flags(0x1);
        });
        System.out.printf("TFC variant bake: key %d, tint %06x, flags 0x%x%n", variant[0], variant[1], variant[2]);
        System.out.printf("plain bake: key %d, tint %06x, flags 0x%x%n", TfcModelLighting.modelKey(0xffffff),
                TfcModelLighting.modelTint(0xffffff), TfcModelLighting.flags(0x1));

        // As Voxy's upload.
        ModelBakeResultUpload first = upload((byte) 0x11);
        ModelBakeResultUpload same = upload((byte) 0x11);
        ModelBakeResultUpload other = upload((byte) 0x22);
        System.out.println("same model bytes: " + TfcVoxyUploadPatch.sameModelBytes(same, TfcVoxyUploadPatch.modelBytes(first))
                + " (other upload: " + TfcVoxyUploadPatch.sameModelBytes(other, TfcVoxyUploadPatch.modelBytes(first)) + ")");
        System.out.println("same texture alpha: " + TfcVoxyUploadPatch.sameTextureAlpha(same, TfcVoxyUploadPatch.textureAlphaBytes(first))
                + " (other upload: " + TfcVoxyUploadPatch.sameTextureAlpha(other, TfcVoxyUploadPatch.textureAlphaBytes(first)) + ")");
        System.out.println("uses biome colours: " + TfcVoxyUploadPatch.modelUsesBiomeColours(first));
        TfcVoxyUploadPatch.armAtlasOnly(first);
        System.out.println("atlas-only upload: " + TfcVoxyUploadPatch.atlasOnly(first));
        other.biomeUploadIndex = 0;
        TfcVoxyUploadPatch.armAtlasOnly(other);
        try {
            TfcVoxyUploadPatch.atlasOnly(other);
        } catch (IllegalStateException refused) {
            System.out.println("atlas-only upload refused: " + refused.getMessage());
        }
    }

    /**
     * A 64-byte model and an 8184-byte texture filled with one byte; the model's biome-colour int
     * at byte 24 is left clear.
     */
    private static ModelBakeResultUpload upload(byte fill) {
        ModelBakeResultUpload upload = new ModelBakeResultUpload();
        upload.model = new MemoryBuffer(64);
        upload.texture = new MemoryBuffer(8184);
        MemoryUtil.memSet(upload.model.address, fill, 64);
        MemoryUtil.memPutInt(upload.model.address + 24, 0);
        MemoryUtil.memSet(upload.texture.address, fill, 8184);
        return upload;
    }
}
