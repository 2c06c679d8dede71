/*
 * These tests drive RoxyJarLocator.locate over generated and packed jars, the same way the loader
 * does. The first two load the rewritten SeedGen jar in a child class loader and call its classes
 * against the current Voxy API classes on the test classpath. The others check which natives jars
 * stay, that a half-rewritten jar is refused without leaving a temp file, and the exact mod id and
 * version lines that make a jar a target. Small zip helpers read a jar into an ordered map and
 * write such a map back out as a jar.
 */
package net.selvabex.roxy.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoxyJarLocatorTest {
    /**
     * The SeedGen 0.3.0 stand-in that the build packs from stubs/voxyseedgen.
     */
    private static final Path SEEDGEN = Path.of("target", "voxyseedgen-0.3.0.jar");
    private static final String TOML = "META-INF/neoforge.mods.toml";

    @TempDir
    Path dir;

    @Test
    void seedGenJarIsRewrittenToRunAgainstCurrentVoxy() throws Exception {
        List<Path> located = RoxyJarLocator.locate(List.of(SEEDGEN));
        Path rewritten = located.get(0);
        // A different path shows that the jar was replaced by a copy and not passed through.
        assertNotEquals(SEEDGEN, rewritten);

        // The test class loader is the parent, so the rewritten classes link against the current
        // VoxyConfig, WorldEngine and WorldSection, not the older API that SeedGen was compiled
        // against.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{rewritten.toUri().toURL()}, getClass().getClassLoader())) {
            Class<?> writerType = loader.loadClass("mobius.voxyseedgen.voxy.LadderWriter");
            Object writer = writerType.getConstructor(WorldEngine.class, int.class).newInstance(new WorldEngine(), 4);
            WorldSection[] sections = new WorldSection[4];
            int[] levels = {1, 5, 2, 0};
            for (int i = 0; i < sections.length; i++) {
                sections[i] = new WorldSection();
                writerType.getMethod("hold", WorldSection.class, int.class, int.class, int.class, int.class, int.class, boolean.class)
                        .invoke(writer, sections[i], levels[i], i, 0, i, 1, i % 2 == 0);
            }
            writerType.getMethod("endTile").invoke(writer);
            // endTile leaves exactly one of the four held sections still held, and endPass then
            // drains the rest.
            assertEquals(1, heldCount(writer));
            writerType.getMethod("endPass").invoke(writer);
            assertEquals(0, heldCount(writer));
            // Each section had one reference: no release failed above, and none is left now.
            for (WorldSection section : sections) assertThrows(IllegalStateException.class, section::release);

            VoxyConfig config = new VoxyConfig();
            config.sectionRenderDistance = 2.5f;
            // 2.5 sections times 16 gives 40.0 blocks, so the float distance is read whole;
            // truncating it to an int would give 32.0.
            assertEquals(40.0, loader.loadClass("mobius.voxyseedgen.voxy.RenderReach").getMethod("blocks", VoxyConfig.class).invoke(null, config));
            assertEquals(0, loader.loadClass("mobius.voxyseedgen.mixin.VoxyMeshPriorityMixin")
                    .getMethod("voxyseedgen$neverNegative", int.class).invoke(null, -3));
        }
        // Locating the rewritten copy again hands it back unchanged, so the rewrite is never
        // applied to its own output.
        assertEquals(List.of(rewritten), RoxyJarLocator.locate(List.of(rewritten)));
    }

    @Test
    void rewrittenLadderWriterDrainsPastAFailedReleaseAndThrowsIt() throws Exception {
        Path rewritten = RoxyJarLocator.locate(List.of(SEEDGEN)).get(0);
        try (URLClassLoader loader = new URLClassLoader(new URL[]{rewritten.toUri().toURL()}, getClass().getClassLoader())) {
            Class<?> writerType = loader.loadClass("mobius.voxyseedgen.voxy.LadderWriter");
            Object writer = writerType.getConstructor(WorldEngine.class, int.class).newInstance(new WorldEngine(), 3);
            WorldSection shared = new WorldSection();
            WorldSection other = new WorldSection();
            // The shared section is held twice but has only one reference, so its second release
            // is bound to fail while the pass drains.
            for (WorldSection section : new WorldSection[]{shared, other, shared}) {
                writerType.getMethod("hold", WorldSection.class, int.class, int.class, int.class, int.class, int.class, boolean.class)
                        .invoke(writer, section, 0, 0, 0, 0, 1, true);
            }
            InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                    () -> writerType.getMethod("endPass").invoke(writer));
            assertTrue(thrown.getCause() instanceof IllegalStateException);
            // Even though one release failed, the writer still holds nothing afterwards.
            assertEquals(0, heldCount(writer));
            // The other section was released despite the failure, so its next release has no
            // reference left and throws.
            assertThrows(IllegalStateException.class, other::release);
        }
    }

    @Test
    void onlyThisPlatformsNativesJarsStay() throws IOException {
        // The own and other CPU names are swapped on an arm host, so the kept natives jar always
        // matches the running JVM's architecture.
        boolean arm = List.of("aarch64", "arm64").contains(System.getProperty("os.arch"));
        Path own = jar(dir.resolve(arm ? "x-natives-linux-arm64.jar" : "x-natives-linux.jar"), Map.of("a", new byte[1]));
        Path otherCpu = jar(dir.resolve(arm ? "x-natives-linux.jar" : "x-natives-linux-arm64.jar"), Map.of("a", new byte[1]));
        Path mac = jar(dir.resolve("x-natives-macos-arm64.jar"), Map.of("a", new byte[1]));
        Path windows = jar(dir.resolve("x-natives-windows.jar"), Map.of("a", new byte[1]));
        Path plain = jar(dir.resolve("plain.jar"), Map.of("a", new byte[1]));
        // Only the matching natives jar and the plain jar survive, in their input order.
        assertEquals(List.of(own, plain), RoxyJarLocator.locate(List.of(own, otherCpu, mac, windows, plain)));
    }

    @Test
    void mixedLayoutIsRefusedAndLeavesNoTempJar() throws IOException {
        Map<String, byte[]> mixed = entries(SEEDGEN);
        String rewrittenClass = "mobius/voxyseedgen/voxy/RenderReach.class";
        // The result is a jar that is mostly the original SeedGen layout but contains one class
        // already in rewritten form.
        mixed.put(rewrittenClass, entries(RoxyJarLocator.locate(List.of(SEEDGEN)).get(0)).get(rewrittenClass));
        Path jar = jar(dir.resolve("voxyseedgen-mixed.jar"), mixed);
        // The count is taken only after the rewrite above, so only a file left by the failing call
        // can change it.
        long before = tempJars();
        assertThrows(IOException.class, () -> RoxyJarLocator.locate(List.of(jar)));
        assertEquals(before, tempJars());
    }

    @Test
    void targetNeedsTheExactModIdAndVersionLines() throws IOException {
        assertTrue(SeedGenVoxyJarPatch.isTarget(SEEDGEN));
        String toml = new String(entries(SEEDGEN).get(TOML), StandardCharsets.UTF_8);
        for (String other : List.of(toml.replace("version=\"0.3.0\"", "version=\"0.3.1\""),
                toml.replace("modId=\"voxyseedgen\"", "modId=\"voxyseedgen\" # fork"))) {
            Map<String, byte[]> entries = entries(SEEDGEN);
            entries.put(TOML, other.getBytes(StandardCharsets.UTF_8));
            // Each pass overwrites the same file, since Files.newOutputStream truncates it by
            // default.
            Path jar = jar(dir.resolve("other.jar"), entries);
            assertFalse(SeedGenVoxyJarPatch.isTarget(jar));
            // A jar that is not a target is passed through as it is, with no rewrite.
            assertEquals(List.of(jar), RoxyJarLocator.locate(List.of(jar)));
        }
    }

    @Test
    void nativesClassifierRules() {
        assertTrue(RoxyNativePlatform.isCurrentPlatformJar("x-natives-macos-arm64.jar", "Darwin", "aarch64"));
        assertFalse(RoxyNativePlatform.isCurrentPlatformJar("x-natives-windows-arm64.jar", "Darwin", "aarch64"));
        // A natives jar with no architecture suffix is kept on amd64 but not on riscv64.
        assertFalse(RoxyNativePlatform.isCurrentPlatformJar("x-natives-linux.jar", "Linux", "riscv64"));
        assertTrue(RoxyNativePlatform.isCurrentPlatformJar("x-natives-linux.jar", "Linux", "amd64"));
        // Any text after the architecture suffix stops the jar matching, even on the same OS and
        // CPU.
        assertFalse(RoxyNativePlatform.isCurrentPlatformJar("x-natives-linux-arm64-patch.jar", "Linux", "aarch64"));
    }

    private static int heldCount(Object writer) throws ReflectiveOperationException {
        // The field is private, so it is opened with setAccessible before it is read.
        var field = writer.getClass().getDeclaredField("heldCount");
        field.setAccessible(true);
        return field.getInt(writer);
    }

    private static long tempJars() throws IOException {
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            // Only files with the rewrite's temp-name prefix are counted, so other files in the
            // shared temp directory don't matter.
            return files.filter(file -> file.getFileName().toString().startsWith("roxy-voxyseedgen-")).count();
        }
    }

    private static Map<String, byte[]> entries(Path source) throws IOException {
        // A LinkedHashMap keeps entry order, so a jar written back out from it keeps the same
        // layout.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile input = new ZipFile(source.toFile())) {
            for (ZipEntry entry : Collections.list(input.entries())) {
                entries.put(entry.getName(), input.getInputStream(entry).readAllBytes());
            }
        }
        return entries;
    }

    private static Path jar(Path target, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(target))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                output.putNextEntry(new ZipEntry(entry.getKey()));
                output.write(entry.getValue());
            }
        }
        return target;
    }
}
