/*
 * Rewrites one mod jar's classes so they link against a different Voxy API. `isTarget` identifies
 * the jar from its metadata and a marker class. `patch` makes two passes over it. The first runs
 * every mod class through `patchBytecode` and tallies each rewrite site, so the whole jar can be
 * checked against one known layout. The second writes a temporary copy with the rewritten classes
 * swapped in. Rewrites either change single instructions in place or swap whole `LadderWriter`
 * method bodies through `ReleaseHeldVisitor` and `DrainHeldVisitor`. They also add the
 * `roxy$forgetHeld` helper built by `emitForgetHeld`.
 */
package net.selvabex.roxy.loader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Rewrites the Voxy SeedGen 0.3.0 jar: reads of
 * {@code VoxyConfig.sectionRenderDistance} switch from an int to a float
 * field, {@code saveSection} and {@code Logger.info} calls move to their
 * value-returning descriptors, and {@code LadderWriter} forgets held
 * sections when it releases them.
 */
final class SeedGenVoxyJarPatch {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /**
     * Entry that must exist for the jar to count as a target; it is also one of the classes listed
     * in EXPECTED_READS.
     */
    private static final String MOD_MARKER = "mobius/voxyseedgen/mixin/VoxyCullDistanceMixin.class";
    private static final String FIELD_OWNER = "me/cortex/voxy/client/config/VoxyConfig";
    private static final String FIELD_NAME = "sectionRenderDistance";
    private static final String LADDER_WRITER =
            "mobius/voxyseedgen/voxy/LadderWriter";
    private static final String WORLD_ENGINE =
            "me/cortex/voxy/common/world/WorldEngine";
    private static final String WORLD_SECTION =
            "me/cortex/voxy/common/world/WorldSection";
    private static final String VOXY_LOGGER = "me/cortex/voxy/common/Logger";
    /**
     * The two accepted shapes of WorldEngine.saveSection: the void one is rewritten to the boolean
     * one, and the boolean one is only counted.
     */
    private static final String SAVE_VOID =
            "(Lme/cortex/voxy/common/world/WorldSection;)V";
    private static final String SAVE_BOOLEAN =
            "(Lme/cortex/voxy/common/world/WorldSection;)Z";
    /**
     * The two accepted shapes of Logger.info: the void one is rewritten to the String-returning
     * one, and that one is only counted.
     */
    private static final String LOG_VOID = "([Ljava/lang/Object;)V";
    private static final String LOG_STRING =
            "([Ljava/lang/Object;)Ljava/lang/String;";
    private static final String PRIORITY_MIXIN =
            "mobius/voxyseedgen/mixin/VoxyMeshPriorityMixin";
    /**
     * Private synthetic (I)V helper added to LadderWriter; finding it in a class means the
     * held-section rewrite was already applied there.
     */
    private static final String HELD_CLEANUP = "roxy$forgetHeld";
    /**
     * Exact number of sectionRenderDistance reads each class must contain, whether int or float;
     * patch compares the whole scan against this map, so a read in any other class, or a missing
     * one, is rejected.
     */
    private static final Map<String, Integer> EXPECTED_READS = Map.of(
            "mobius/voxyseedgen/mixin/VoxyCullDistanceMixin.class", 2,
            "mobius/voxyseedgen/voxy/RenderReach.class", 3,
            "mobius/voxyseedgen/voxy/CoarseRings.class", 2,
            "mobius/voxyseedgen/voxy/LodLevels.class", 1);
    /**
     * With (?m) the anchors match per line, so the key must sit alone on a line with only
     * whitespace around it; a commented or indented key with other text on the line does not
     * match.
     */
    private static final Pattern MOD_ID = Pattern.compile(
            "(?m)^modId\\s*=\\s*\"voxyseedgen\"\\s*$");
    private static final Pattern VERSION = Pattern.compile(
            "(?m)^version\\s*=\\s*\"0\\.3\\.0\"\\s*$");

    private SeedGenVoxyJarPatch() {}

    /**
     * Returns false when either entry is missing, without reading anything. Otherwise the whole
     * TOML is decoded as UTF-8 and both patterns must match somewhere in it; the two lines may
     * come in any order.
     */
    static boolean isTarget(Path path) throws IOException {
        try (final var input = new ZipFile(path.toFile())) {
            final var metadata = input.getEntry(MODS_TOML);
            if (metadata == null
                    || input.getEntry(MOD_MARKER) == null) {
                return false;
            }
            try (final var stream = input.getInputStream(metadata)) {
                final var toml = new String(
                        stream.readAllBytes(), StandardCharsets.UTF_8);
                return MOD_ID.matcher(toml).find()
                        && VERSION.matcher(toml).find();
            }
        }
    }

    /**
     * Returns null when the jar is not a target or needs no change; otherwise returns a temporary
     * jar marked for deletion on JVM exit. Any layout that is neither fully old nor fully current
     * raises IOException, and nothing is written.
     */
    static Path patch(Path original) throws IOException {
        if (!isTarget(original)) return null;
        // Per-class tallies keyed by entry name; only non-zero counts are stored, so each map can
        // be compared with equals against an expected map with no zero entries.
        final var replacements = new HashMap<String, byte[]>();
        final var intReads = new HashMap<String, Integer>();
        final var floatReads = new HashMap<String, Integer>();
        final var voidSaves = new HashMap<String, Integer>();
        final var booleanSaves = new HashMap<String, Integer>();
        final var voidLogs = new HashMap<String, Integer>();
        final var stringLogs = new HashMap<String, Integer>();
        // Stays false when the jar has no LadderWriter entry; in that case the save-ABI check
        // below already fails, because it needs a LadderWriter entry.
        final boolean[] cleanupReady = new boolean[1];
        try (final var input = new ZipFile(original.toFile())) {
            for (var entries = input.entries(); entries.hasMoreElements();) {
                final var entry = entries.nextElement();
                // Only class files under the mod's own package are parsed, so bundled classes
                // elsewhere are never inspected or replaced.
                if (entry.isDirectory()
                        || !entry.getName().endsWith(".class")
                        || !entry.getName().startsWith("mobius/voxyseedgen/")) {
                    continue;
                }
                try (final var stream = input.getInputStream(entry)) {
                    final var result = patchBytecode(
                            stream.readAllBytes(), entry.getName());
                    // A null bytecode means the class needed no change, so the original bytes are
                    // copied in the second pass.
                    if (result.bytecode != null) {
                        replacements.put(entry.getName(), result.bytecode);
                    }
                    if (result.intReads > 0) {
                        intReads.put(entry.getName(), result.intReads);
                    }
                    if (result.floatReads > 0) {
                        floatReads.put(entry.getName(), result.floatReads);
                    }
                    if (result.voidSaves > 0) {
                        voidSaves.put(entry.getName(), result.voidSaves);
                    }
                    if (result.booleanSaves > 0) {
                        booleanSaves.put(entry.getName(), result.booleanSaves);
                    }
                    if (result.voidLogs > 0) {
                        voidLogs.put(entry.getName(), result.voidLogs);
                    }
                    if (result.stringLogs > 0) {
                        stringLogs.put(entry.getName(), result.stringLogs);
                    }
                    if (entry.getName().equals(LADDER_WRITER + ".class")) {
                        cleanupReady[0] = result.cleanupReady;
                    }
                }
            }
        }
        // Each aspect must be entirely old or entirely current. For example, int reads
        // {VoxyCullDistanceMixin: 2, RenderReach: 3, CoarseRings: 2, LodLevels: 1} with no float
        // reads is the original layout; any mix of int and float reads matches neither.
        final boolean originalFields = intReads.equals(EXPECTED_READS)
                && floatReads.isEmpty();
        final boolean patchedFields = intReads.isEmpty()
                && floatReads.equals(EXPECTED_READS);
        final boolean oldSaveAbi = voidSaves.equals(
                Map.of(LADDER_WRITER + ".class", 1))
                && booleanSaves.isEmpty();
        final boolean currentSaveAbi = voidSaves.isEmpty()
                && booleanSaves.equals(
                Map.of(LADDER_WRITER + ".class", 1));
        final boolean oldLogAbi = voidLogs.equals(
                Map.of(PRIORITY_MIXIN + ".class", 1))
                && stringLogs.isEmpty();
        final boolean currentLogAbi = voidLogs.isEmpty()
                && stringLogs.equals(
                Map.of(PRIORITY_MIXIN + ".class", 1));
        // A jar that fits neither form for any one aspect is refused rather than partly rewritten.
        if ((!originalFields && !patchedFields)
                || (!oldSaveAbi && !currentSaveAbi)
                || (!oldLogAbi && !currentLogAbi)) {
            throw new IOException("Roxy: unsupported Voxy SeedGen "
                    + "0.3.0 field/method layout");
        }
        // All three aspects already in their current form, and LadderWriter reports cleanupReady,
        // so the original file is used as it is.
        if (currentSaveAbi && currentLogAbi
                && patchedFields && cleanupReady[0]) {
            return null;
        }

        // The temp file is created before the copy starts, so the finally block below can remove
        // it if copying fails.
        final var patched = Files.createTempFile("roxy-voxyseedgen-0.3.0-", ".jar");
        boolean complete = false;
        try {
            try (final var input = new ZipFile(original.toFile());
                 final var output = new ZipOutputStream(Files.newOutputStream(patched))) {
                for (var entries = input.entries(); entries.hasMoreElements();) {
                    final var entry = entries.nextElement();
                    // A fresh ZipEntry is used instead of the source entry, so the stored size and
                    // CRC are recomputed; replaced classes usually differ in length from the
                    // originals. Time, comment and extra field are carried over; getTime returns
                    // -1 when unset.
                    final var copy = new ZipEntry(entry.getName());
                    if (entry.getTime() >= 0) copy.setTime(entry.getTime());
                    if (entry.getComment() != null) copy.setComment(entry.getComment());
                    if (entry.getExtra() != null) copy.setExtra(entry.getExtra());
                    output.putNextEntry(copy);
                    // Directory entries get only a header and no data.
                    if (!entry.isDirectory()) {
                        final var replacement = replacements.get(entry.getName());
                        if (replacement != null) {
                            output.write(replacement);
                        } else {
                            try (final var stream = input.getInputStream(entry)) {
                                stream.transferTo(output);
                            }
                        }
                    }
                    output.closeEntry();
                }
            }
            // Set only after both zip streams have closed cleanly, so a half-written jar is always
            // deleted.
            complete = true;
            patched.toFile().deleteOnExit();
            return patched;
        } finally {
            if (!complete) Files.deleteIfExists(patched);
        }
    }

    /**
     * Runs one class through a visitor chain that both counts and rewrites. Visitors throw
     * IllegalStateException through `unsupported`, because ASM visitor methods cannot throw
     * IOException. The catch below turns that into IOException. Checks that span the whole class
     * run after the visit, and the returned ReadPatch carries new bytes only when something
     * changed.
     */
    private static ReadPatch patchBytecode(byte[] input, String entryName)
            throws IOException {
        final var reader = new ClassReader(input);
        final int[] intReads = new int[1];
        final int[] floatReads = new int[1];
        final int[] voidSaves = new int[1];
        final int[] booleanSaves = new int[1];
        final int[] voidLogs = new int[1];
        final int[] stringLogs = new int[1];
        final boolean[] cleanupPatched = new boolean[1];
        final int[] cleanupMethodCount = new int[1];
        final boolean isLadderWriter = entryName.equals(LADDER_WRITER + ".class");
        // The marker is looked for in a separate pass that skips code, so the decision to rewrite
        // LadderWriter's methods is known before any method is visited.
        final boolean cleanupMarker = isLadderWriter
                && hasCleanupMarker(input);
        // Flags are 0, so ASM computes neither max stack nor frames. Every inserted instruction
        // sequence must fit the existing frames and maxs, or supply its own through visitFrame and
        // visitMaxs.
        final var writer = new ClassWriter(reader, 0);
        try {
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name,
                                                 String descriptor, String signature,
                                                 String[] exceptions) {
                    final var delegate = super.visitMethod(
                            access, name, descriptor, signature, exceptions);
                    // An existing helper is kept only if it has the exact shape emitForgetHeld
                    // produces; any other method with that name is refused.
                    if (isLadderWriter && name.equals(HELD_CLEANUP)) {
                        if (descriptor.equals("(I)V")
                                && (access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC))
                                == (Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC)) {
                            return delegate;
                        }
                        throw unsupported(entryName, name, descriptor);
                    }
                    // endPass and endTile get their bodies replaced; endPass drains every held
                    // slot and endTile only some (see DrainHeldVisitor). These methods skip the
                    // field and call rewriting below.
                    if (isLadderWriter && !cleanupMarker
                            && (name.equals("endPass")
                            || name.equals("endTile"))
                            && descriptor.equals("()V")) {
                        cleanupPatched[0] = true;
                        cleanupMethodCount[0]++;
                        return new DrainHeldVisitor(
                                delegate, name.equals("endPass"));
                    }
                    // Together with endPass and endTile this must be visited exactly once each,
                    // which the cleanupMethodCount check enforces.
                    if (isLadderWriter && !cleanupMarker
                            && name.equals("release")
                            && descriptor.equals("(I)V")
                            && (access & Opcodes.ACC_PRIVATE) != 0) {
                        cleanupPatched[0] = true;
                        cleanupMethodCount[0]++;
                        return new ReleaseHeldVisitor(delegate);
                    }
                    // Default path for every other method: rewrites int reads of the
                    // render-distance field and the void save/log calls, and leaves all other
                    // instructions unchanged.
                    return new MethodVisitor(Opcodes.ASM9, delegate) {
                        // True between a rewritten int read and the conversion instruction that
                        // must come right after it.
                        private boolean conversionPending;

                        @Override
                        public void visitFieldInsn(int opcode, String owner,
                                                   String fieldName, String fieldDescriptor) {
                            // Every instruction visitor except visitInsn calls this first, so
                            // anything other than a conversion right after a rewritten read aborts
                            // the class.
                            flushUnexpected();
                            if (opcode == Opcodes.GETFIELD
                                    && owner.equals(FIELD_OWNER)
                                    && fieldName.equals(FIELD_NAME)) {
                                if (fieldDescriptor.equals("F")) {
                                    floatReads[0]++;
                                } else if (fieldDescriptor.equals("I")) {
                                    // The read now yields a float, so the conversion that follows
                                    // has to be rewritten too. int and float each take one stack
                                    // slot, so maxs and frames stay valid.
                                    conversionPending = true;
                                    intReads[0]++;
                                    super.visitFieldInsn(opcode, owner, fieldName, "F");
                                    return;
                                } else {
                                    throw unsupported(entryName, name, descriptor);
                                }
                            }
                            super.visitFieldInsn(opcode, owner, fieldName, fieldDescriptor);
                        }

                        @Override
                        public void visitInsn(int opcode) {
                            if (conversionPending) {
                                conversionPending = false;
                                if (opcode == Opcodes.I2D) {
                                    super.visitInsn(Opcodes.F2D);
                                } else if (opcode != Opcodes.I2F) {
                                    throw unsupported(entryName, name, descriptor);
                                }
                                return;
                            }
                            super.visitInsn(opcode);
                        }

                        @Override
                        public void visitIntInsn(int opcode, int operand) {
                            flushUnexpected();
                            super.visitIntInsn(opcode, operand);
                        }

                        @Override
                        public void visitVarInsn(int opcode, int variable) {
                            flushUnexpected();
                            super.visitVarInsn(opcode, variable);
                        }

                        @Override
                        public void visitTypeInsn(int opcode, String type) {
                            flushUnexpected();
                            super.visitTypeInsn(opcode, type);
                        }

                        @Override
                        public void visitMethodInsn(int opcode, String owner,
                                                    String methodName, String methodDescriptor,
                                                    boolean isInterface) {
                            flushUnexpected();
                            if (owner.equals(WORLD_ENGINE)
                                    && methodName.equals("saveSection")
                                    && (methodDescriptor.equals(SAVE_VOID)
                                    || methodDescriptor.equals(SAVE_BOOLEAN))) {
                                // The save call is accepted in just one place: an invokevirtual
                                // inside LadderWriter.markDirty(WorldSection, int, int).
                                if (!isLadderWriter
                                        || !name.equals("markDirty")
                                        || !descriptor.equals(
                                        "(Lme/cortex/voxy/common/world/"
                                                + "WorldSection;II)V")
                                        || opcode != Opcodes.INVOKEVIRTUAL
                                        || isInterface) {
                                    throw unsupported(entryName, name, descriptor);
                                }
                                // The boolean form replaces the receiver and section on the stack
                                // with one value, which POP then drops. The stack ends where the
                                // void call left it and never grows past its earlier depth, so the
                                // existing maxs still hold.
                                if (methodDescriptor.equals(SAVE_VOID)) {
                                    voidSaves[0]++;
                                    super.visitMethodInsn(opcode, owner, methodName,
                                            SAVE_BOOLEAN, false);
                                    super.visitInsn(Opcodes.POP);
                                    return;
                                }
                                booleanSaves[0]++;
                            }
                            if (owner.equals(VOXY_LOGGER)
                                    && methodName.equals("info")
                                    && (methodDescriptor.equals(LOG_VOID)
                                    || methodDescriptor.equals(LOG_STRING))) {
                                // Logger.info is accepted only as a static call inside the mixin's
                                // voxyseedgen$neverNegative(int).
                                if (!entryName.equals(PRIORITY_MIXIN + ".class")
                                        || !name.equals("voxyseedgen$neverNegative")
                                        || !descriptor.equals("(I)I")
                                        || opcode != Opcodes.INVOKESTATIC
                                        || isInterface) {
                                    throw unsupported(entryName, name, descriptor);
                                }
                                // The String result takes the array argument's single slot and POP
                                // removes it, so the stack depth matches the original void call.
                                if (methodDescriptor.equals(LOG_VOID)) {
                                    voidLogs[0]++;
                                    super.visitMethodInsn(opcode, owner, methodName,
                                            LOG_STRING, false);
                                    super.visitInsn(Opcodes.POP);
                                    return;
                                }
                                stringLogs[0]++;
                            }
                            super.visitMethodInsn(opcode, owner, methodName,
                                    methodDescriptor, isInterface);
                        }

                        @Override
                        public void visitInvokeDynamicInsn(String name, String descriptor,
                                                           Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
                            flushUnexpected();
                            super.visitInvokeDynamicInsn(
                                    name, descriptor, bootstrapMethodHandle,
                                    bootstrapMethodArguments);
                        }

                        @Override
                        public void visitJumpInsn(int opcode, Label label) {
                            flushUnexpected();
                            super.visitJumpInsn(opcode, label);
                        }

                        @Override
                        public void visitLabel(Label label) {
                            flushUnexpected();
                            super.visitLabel(label);
                        }

                        @Override
                        public void visitLdcInsn(Object value) {
                            flushUnexpected();
                            super.visitLdcInsn(value);
                        }

                        @Override
                        public void visitIincInsn(int variable, int increment) {
                            flushUnexpected();
                            super.visitIincInsn(variable, increment);
                        }

                        @Override
                        public void visitTableSwitchInsn(int min, int max, Label defaultLabel,
                                                         Label... labels) {
                            flushUnexpected();
                            super.visitTableSwitchInsn(min, max, defaultLabel, labels);
                        }

                        @Override
                        public void visitLookupSwitchInsn(Label defaultLabel, int[] keys,
                                                          Label[] labels) {
                            flushUnexpected();
                            super.visitLookupSwitchInsn(defaultLabel, keys, labels);
                        }

                        @Override
                        public void visitMultiANewArrayInsn(String descriptor, int dimensions) {
                            flushUnexpected();
                            super.visitMultiANewArrayInsn(descriptor, dimensions);
                        }

                        @Override
                        public void visitEnd() {
                            flushUnexpected();
                            super.visitEnd();
                        }

                        // Also runs at method end, so a rewritten read that is the last
                        // instruction is refused too.
                        private void flushUnexpected() {
                            if (conversionPending) {
                                throw unsupported(entryName, name, descriptor);
                            }
                        }
                    };
                }

                @Override
                public void visitEnd() {
                    // The helper is added only when this pass rewrote LadderWriter's methods,
                    // because those are what call it; when the marker already exists, it is kept
                    // as visited.
                    if (isLadderWriter && cleanupPatched[0]
                            && !cleanupMarker) {
                        emitForgetHeld(writer, reader.getClassName());
                    }
                    super.visitEnd();
                }
            }, 0);
        } catch (IllegalStateException exception) {
            // Turns the unchecked error from inside the visitors into the checked IOException that
            // callers of patch handle.
            throw new IOException(exception.getMessage(), exception);
        }
        // Int reads in a class not listed in EXPECTED_READS are refused at once. Exact per-jar
        // totals are checked later in patch.
        if (intReads[0] != 0 && !EXPECTED_READS.containsKey(entryName)) {
            throw new IOException(
                    "Roxy: unexpected SeedGen render-distance reads in "
                            + entryName);
        }
        // Only an upper bound per class is checked here; patch's map equality catches classes with
        // too few reads.
        final int expected = EXPECTED_READS.getOrDefault(entryName, 0);
        if (intReads[0] > expected || floatReads[0] > expected) {
            throw new IOException(
                    "Roxy: unsupported Voxy SeedGen render-distance read count in "
                            + entryName);
        }
        final boolean cleanupReady = isLadderWriter
                && (cleanupMarker || cleanupPatched[0]);
        // One rewrite for each of endPass, endTile and release; any other count means the class
        // layout is unknown.
        if (isLadderWriter && cleanupPatched[0] && cleanupMethodCount[0] != 3) {
            throw new IOException(
                    "Roxy: unsupported SeedGen LadderWriter cleanup method set");
        }
        // Float reads, boolean saves and String logs alone cause no change, so a class that only
        // contains those keeps its original bytes.
        final boolean hasChanges = intReads[0] != 0
                || voidSaves[0] != 0
                || voidLogs[0] != 0
                || (isLadderWriter && cleanupPatched[0]);
        if (isLadderWriter && !cleanupReady) {
            throw new IOException(
                    "Roxy: unsupported SeedGen LadderWriter cleanup layout");
        }
        // toByteArray runs only when something changed, so untouched classes are never
        // reserialized.
        return new ReadPatch(
                hasChanges ? writer.toByteArray() : null,
                intReads[0], floatReads[0], voidSaves[0],
                booleanSaves[0], voidLogs[0], stringLogs[0], cleanupReady);
    }

    /**
     * Returned, not thrown, so callers inside visitor methods can write throw unsupported(...).
     * The message always says field conversion, even for method-call and cleanup failures.
     */
    private static IllegalStateException unsupported(String entryName, String method,
                                                     String descriptor) {
        return new IllegalStateException(
                "Roxy: unsupported SeedGen field conversion in "
                        + entryName + " " + method + descriptor);
    }

    /**
     * Reads only method headers; SKIP_CODE and the other flags avoid parsing bodies. A helper with
     * the right name but the wrong shape aborts the class, just as in the main pass.
     */
    private static boolean hasCleanupMarker(byte[] bytecode) {
        final boolean[] found = new boolean[1];
        new ClassReader(bytecode).accept(
                new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name,
                                                     String descriptor, String signature,
                                                     String[] exceptions) {
                        if (name.equals(HELD_CLEANUP)) {
                            if (!descriptor.equals("(I)V")
                                    || (access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC))
                                    != (Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC)) {
                                throw unsupported(LADDER_WRITER + ".class", name,
                                        descriptor);
                            }
                            found[0] = true;
                        }
                        // Returning null means no method body is visited.
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG
                        | ClassReader.SKIP_FRAMES);
        return found[0];
    }

    /**
     * Emits a swap-remove for a held slot: it decrements heldCount, copies the last slot into the
     * freed one across all seven parallel arrays, then nulls the last section. Example: heldCount
     * 5 and slot 1 gives heldCount 4, and index 4's entries moved to index 1.
     */
    private static void emitForgetHeld(ClassWriter writer, String owner) {
        final var method = writer.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC,
                HELD_CLEANUP, "(I)V", null, null);
        method.visitCode();
        // `this` is duplicated so the one GETFIELD and the PUTFIELD share it. DUP_X1 leaves a copy
        // of the new count under the PUTFIELD operands, to be stored as local 2.
        method.visitVarInsn(Opcodes.ALOAD, 0);
        method.visitInsn(Opcodes.DUP);
        method.visitFieldInsn(Opcodes.GETFIELD, owner, "heldCount", "I");
        method.visitInsn(Opcodes.ICONST_1);
        method.visitInsn(Opcodes.ISUB);
        method.visitInsn(Opcodes.DUP_X1);
        method.visitFieldInsn(Opcodes.PUTFIELD, owner, "heldCount", "I");
        // Local 2 is now the old last index, equal to the new heldCount; when slot equals it, each
        // copy writes an element onto itself before the null store.
        method.visitVarInsn(Opcodes.ISTORE, 2);
        // heldSolid is a boolean array, and the JVM loads and stores boolean array elements with
        // BALOAD and BASTORE.
        copyHeldArray(method, owner, "heldSections",
                "[L" + WORLD_SECTION + ";", Opcodes.AALOAD, Opcodes.AASTORE);
        copyHeldArray(method, owner, "heldLevels", "[I",
                Opcodes.IALOAD, Opcodes.IASTORE);
        copyHeldArray(method, owner, "heldX", "[I",
                Opcodes.IALOAD, Opcodes.IASTORE);
        copyHeldArray(method, owner, "heldY", "[I",
                Opcodes.IALOAD, Opcodes.IASTORE);
        copyHeldArray(method, owner, "heldZ", "[I",
                Opcodes.IALOAD, Opcodes.IASTORE);
        copyHeldArray(method, owner, "heldFaces", "[I",
                Opcodes.IALOAD, Opcodes.IASTORE);
        copyHeldArray(method, owner, "heldSolid", "[Z",
                Opcodes.BALOAD, Opcodes.BASTORE);
        // Clears the vacated last section slot so the array no longer keeps that reference.
        method.visitVarInsn(Opcodes.ALOAD, 0);
        method.visitFieldInsn(Opcodes.GETFIELD, owner, "heldSections",
                "[L" + WORLD_SECTION + ";");
        method.visitVarInsn(Opcodes.ILOAD, 2);
        method.visitInsn(Opcodes.ACONST_NULL);
        method.visitInsn(Opcodes.AASTORE);
        method.visitInsn(Opcodes.RETURN);
        // Explicit because the writer computes nothing. The deepest point is four slots inside
        // copyHeldArray; locals are this, slot and last index. The body has no branches, so it
        // needs no frames.
        method.visitMaxs(5, 3);
        method.visitEnd();
    }

    /**
     * Emits array[local 1] = array[local 2] for one field. The array is fetched twice because one
     * instance serves the store and the other the load.
     */
    private static void copyHeldArray(MethodVisitor method, String owner,
                                      String field, String descriptor,
                                      int loadArrayElement, int storeArrayElement) {
        method.visitVarInsn(Opcodes.ALOAD, 0);
        method.visitFieldInsn(Opcodes.GETFIELD, owner, field, descriptor);
        method.visitVarInsn(Opcodes.ILOAD, 1);
        method.visitVarInsn(Opcodes.ALOAD, 0);
        method.visitFieldInsn(Opcodes.GETFIELD, owner, field, descriptor);
        method.visitVarInsn(Opcodes.ILOAD, 2);
        method.visitInsn(loadArrayElement);
        method.visitInsn(storeArrayElement);
    }

    /**
     * Calls the held-slot cleanup right after each section release and drops
     * the original inline cleanup that followed the first throw.
     */
    private static final class ReleaseHeldVisitor extends MethodVisitor {
        /**
         * Rewrites LadderWriter.release(int), which must contain exactly two
         * WorldSection.release() calls. The second sits on a path that ends by throwing local 3.
         * Everything after that first complete throw is the cleanup tail; it is dropped, and the
         * tail's field accesses are tallied against the helper's.
         */
        private static final String THROWABLE = "java/lang/Throwable";
        /**
         * Number of WorldSection.release() calls seen; it also picks which call is wrapped in the
         * new exception handler.
         */
        private int sectionReleases;
        /**
         * Set once the first throw has been emitted; from then on most instructions are dropped.
         */
        private boolean cleanupTail;
        /**
         * Records that the tail still ends in RETURN, which is kept; visitMaxs requires it.
         */
        private boolean cleanupTailReturn;
        /**
         * Set when the ALOAD 3 after the second release is swallowed, so the following ATHROW is
         * replaced by the suppression block.
         */
        private boolean awaitingOriginalThrow;
        /**
         * Tally of LadderWriter field reads and writes seen in the dropped tail, keyed as
         * name:OPCODE.
         */
        private final Map<String, Integer> cleanupTailFields =
                new HashMap<>();
        private final Label releaseTryStart = new Label();
        private final Label releaseTryEnd = new Label();
        private final Label releaseHandler = new Label();
        private final Label originalThrow = new Label();
        private final Label suppressDone = new Label();

        private ReleaseHeldVisitor(MethodVisitor delegate) {
            super(Opcodes.ASM9, delegate);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            // ASM requires try-catch blocks to be visited before their labels. Visiting this one
            // first also puts it ahead of the method's own handlers in the exception table, so it
            // takes precedence over any of them that cover the same instructions.
            super.visitTryCatchBlock(releaseTryStart, releaseTryEnd,
                    releaseHandler, THROWABLE);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name,
                                    String descriptor, boolean isInterface) {
            // Each release() call gets the helper call spliced in before it. The receiver is held
            // in local 4 while this and slot are pushed, so the stack under the call is unchanged.
            if (owner.equals(WORLD_SECTION)
                    && name.equals("release")
                    && descriptor.equals("()I")) {
                sectionReleases++;
                if (sectionReleases > 2) {
                    throw unsupported(LADDER_WRITER + ".class", "release", "(I)V");
                }
                super.visitVarInsn(Opcodes.ASTORE, 4);
                // Only the second release is wrapped, from before the helper call to after
                // release(), so a failure in either one reaches releaseHandler.
                if (sectionReleases == 2) {
                    super.visitLabel(releaseTryStart);
                }
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitVarInsn(Opcodes.ILOAD, 1);
                super.visitMethodInsn(Opcodes.INVOKESPECIAL, LADDER_WRITER,
                        HELD_CLEANUP, "(I)V", false);
                super.visitVarInsn(Opcodes.ALOAD, 4);
            }
            // In the tail the call itself is dropped, though a third release is still counted and
            // rejected above.
            if (!cleanupTail) {
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            }
            if (sectionReleases == 2
                    && owner.equals(WORLD_SECTION)
                    && name.equals("release")
                    && descriptor.equals("()I")) {
                super.visitLabel(releaseTryEnd);
            }
        }

        @Override
        public void visitInsn(int opcode) {
            if (cleanupTail) {
                if (opcode == Opcodes.RETURN) {
                    cleanupTailReturn = true;
                    super.visitInsn(opcode);
                }
                return;
            }
            // Replaces the swallowed throw. The normal path jumps to originalThrow. The handler
            // stores the new failure in local 5 and adds it to local 3 as suppressed, unless both
            // are the same object. Both paths then throw local 3, so the original failure is kept.
            if (opcode == Opcodes.ATHROW && awaitingOriginalThrow) {
                awaitingOriginalThrow = false;
                super.visitJumpInsn(Opcodes.GOTO, originalThrow);
                super.visitLabel(releaseHandler);
                // Hand-written full frame: local 2 must hold a WorldSection and local 3 a
                // Throwable at this point, or the verifier rejects the method; nothing here checks
                // that layout.
                super.visitFrame(Opcodes.F_FULL, 5,
                        new Object[]{LADDER_WRITER, Opcodes.INTEGER, WORLD_SECTION, THROWABLE, WORLD_SECTION},
                        1, new Object[]{THROWABLE});
                super.visitVarInsn(Opcodes.ASTORE, 5);
                super.visitVarInsn(Opcodes.ALOAD, 3);
                super.visitVarInsn(Opcodes.ALOAD, 5);
                super.visitJumpInsn(Opcodes.IF_ACMPEQ, suppressDone);
                super.visitVarInsn(Opcodes.ALOAD, 3);
                super.visitVarInsn(Opcodes.ALOAD, 5);
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, THROWABLE,
                        "addSuppressed", "(Ljava/lang/Throwable;)V", false);
                super.visitLabel(suppressDone);
                super.visitFrame(Opcodes.F_FULL, 5,
                        new Object[]{LADDER_WRITER, Opcodes.INTEGER, WORLD_SECTION, THROWABLE, WORLD_SECTION},
                        0, null);
                super.visitLabel(originalThrow);
                super.visitVarInsn(Opcodes.ALOAD, 3);
                super.visitInsn(Opcodes.ATHROW);
                // Everything after this throw is the original inline cleanup, which the helper
                // call now replaces.
                cleanupTail = true;
                return;
            }
            super.visitInsn(opcode);
            // The first throw of any kind also starts the tail, which is why the second release
            // must come before it.
            if (opcode == Opcodes.ATHROW) cleanupTail = true;
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // These counts equal what emitForgetHeld emits: one heldCount read and write, two
            // reads per copied array, and one more heldSections read for the null store. This
            // confirms the dropped tail does the same work.
            final Map<String, Integer> expectedTail = Map.of(
                    "heldCount:GETFIELD", 1,
                    "heldCount:PUTFIELD", 1,
                    "heldSections:GETFIELD", 3,
                    "heldLevels:GETFIELD", 2,
                    "heldX:GETFIELD", 2,
                    "heldY:GETFIELD", 2,
                    "heldZ:GETFIELD", 2,
                    "heldFaces:GETFIELD", 2,
                    "heldSolid:GETFIELD", 2);
            if (sectionReleases != 2
                    || !cleanupTailReturn
                    || !cleanupTailFields.equals(expectedTail)) {
                throw SeedGenVoxyJarPatch.unsupported(LADDER_WRITER + ".class",
                        "release", "(I)V");
            }
            // Two extra stack slots allow for this and slot pushed for the helper call; locals
            // must reach 6 to cover locals 4 and 5 added above.
            super.visitMaxs(maxStack + 2, Math.max(maxLocals, 6));
        }

        @Override
        public void visitVarInsn(int opcode, int variable) {
            // Local accesses in the tail are dropped along with the code that used them.
            if (cleanupTail) return;
            // This load of the original failure is withheld and re-emitted at originalThrow, after
            // the suppression handler.
            if (sectionReleases == 2
                    && opcode == Opcodes.ALOAD && variable == 3) {
                awaitingOriginalThrow = true;
                return;
            }
            super.visitVarInsn(opcode, variable);
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            if (!cleanupTail) super.visitIntInsn(opcode, operand);
        }

        @Override
        public void visitFrame(int type, int numLocal, Object[] local,
                               int numStack, Object[] stack) {
            // Tail frames are replaced with a plain three-local frame, because the tail's stores
            // to later locals are gone.
            if (cleanupTail) {
                super.visitFrame(Opcodes.F_FULL, 3,
                        new Object[]{LADDER_WRITER, Opcodes.INTEGER, WORLD_SECTION},
                        0, null);
            } else {
                super.visitFrame(type, numLocal, local, numStack, stack);
            }
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name,
                                   String descriptor) {
            if (cleanupTail) {
                if (owner.equals(LADDER_WRITER)
                        && (opcode == Opcodes.GETFIELD
                        || opcode == Opcodes.PUTFIELD)) {
                    cleanupTailFields.merge(name + ":"
                            + (opcode == Opcodes.GETFIELD
                            ? "GETFIELD" : "PUTFIELD"), 1, Integer::sum);
                }
            } else {
                super.visitFieldInsn(opcode, owner, name, descriptor);
            }
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            if (!cleanupTail) super.visitTypeInsn(opcode, type);
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            if (!cleanupTail) super.visitJumpInsn(opcode, label);
        }

        @Override
        public void visitLabel(Label label) {
            // Labels and line numbers always pass through, since try-catch ranges, jumps and
            // local-variable entries elsewhere may refer to them.
            super.visitLabel(label);
        }

        @Override
        public void visitLdcInsn(Object value) {
            if (!cleanupTail) super.visitLdcInsn(value);
        }

        @Override
        public void visitLineNumber(int line, Label start) {
            super.visitLineNumber(line, start);
        }

        @Override
        public void visitIincInsn(int variable, int increment) {
            if (!cleanupTail) super.visitIincInsn(variable, increment);
        }

        @Override
        public void visitLookupSwitchInsn(Label defaultLabel, int[] keys, Label[] labels) {
            if (!cleanupTail) super.visitLookupSwitchInsn(defaultLabel, keys, labels);
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label defaultLabel, Label... labels) {
            if (!cleanupTail) super.visitTableSwitchInsn(min, max, defaultLabel, labels);
        }

        @Override
        public void visitMultiANewArrayInsn(String descriptor, int dimensions) {
            if (!cleanupTail) super.visitMultiANewArrayInsn(descriptor, dimensions);
        }
    }

    /**
     * Replaces the method body with a loop that releases held sections from
     * the last slot down, keeping the first failure and suppressing the rest.
     */
    private static final class DrainHeldVisitor extends MethodVisitor {
        private static final String THROWABLE = "java/lang/Throwable";
        /**
         * Labels for the generated loop; each branch target that a jump or exception can reach
         * gets its own explicit frame.
         */
        private final Label loop = new Label();
        private final Label tryStart = new Label();
        private final Label tryEnd = new Label();
        private final Label handler = new Label();
        private final Label continueLoop = new Label();
        private final Label done = new Label();
        private final Label rethrow = new Label();
        private final Label returnLabel = new Label();
        /**
         * True for endPass, which drains every slot; false for endTile, which skips slots whose
         * heldLevels entry is above 2.
         */
        private final boolean drainAll;

        private DrainHeldVisitor(MethodVisitor delegate, boolean drainAll) {
            super(Opcodes.ASM9, delegate);
            this.drainAll = drainAll;
        }

        @Override
        public void visitCode() {
            super.visitCode();
            // Registered before any code so its labels are still unvisited, as ASM requires.
            super.visitTryCatchBlock(tryStart, tryEnd, handler, THROWABLE);
            // Local 1 is the index, starting at heldCount - 1 and counting down. Going down,
            // release's swap-remove always moves an entry from an index already visited, so no
            // slot is missed or seen twice.
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD,
                    LADDER_WRITER, "heldCount", "I");
            super.visitInsn(Opcodes.ICONST_1);
            super.visitInsn(Opcodes.ISUB);
            super.visitVarInsn(Opcodes.ISTORE, 1);
            // Local 2 holds the first failure caught, null until one occurs.
            super.visitInsn(Opcodes.ACONST_NULL);
            super.visitVarInsn(Opcodes.ASTORE, 2);
            super.visitLabel(loop);
            // Appends int and Throwable to the method's initial frame of just `this`, which holds
            // because endPass and endTile are instance methods taking no arguments.
            super.visitFrame(Opcodes.F_APPEND, 2,
                    new Object[]{Opcodes.INTEGER, THROWABLE}, 0, null);
            super.visitVarInsn(Opcodes.ILOAD, 1);
            super.visitJumpInsn(Opcodes.IFLT, done);
            // Example for endTile with heldCount 3 and levels [1, 5, 2]: slot 2 is released, slot
            // 1 is skipped, then slot 0 is released and slot 1's entry moves into it. That leaves
            // one held section, the level-5 one.
            if (!drainAll) {
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, LADDER_WRITER, "heldLevels", "[I");
                super.visitVarInsn(Opcodes.ILOAD, 1);
                super.visitInsn(Opcodes.IALOAD);
                super.visitInsn(Opcodes.ICONST_2);
                super.visitJumpInsn(Opcodes.IF_ICMPGT, continueLoop);
            }
            super.visitLabel(tryStart);
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitVarInsn(Opcodes.ILOAD, 1);
            super.visitMethodInsn(Opcodes.INVOKESPECIAL, LADDER_WRITER, "release", "(I)V", false);
            super.visitLabel(tryEnd);
            super.visitJumpInsn(Opcodes.GOTO, continueLoop);
            // The caught failure goes to local 3. If none was recorded yet it becomes the first,
            // and the loop continues with the next slot.
            super.visitLabel(handler);
            super.visitFrame(Opcodes.F_FULL, 3,
                    new Object[]{LADDER_WRITER, Opcodes.INTEGER, THROWABLE}, 1, new Object[]{THROWABLE});
            super.visitVarInsn(Opcodes.ASTORE, 3);
            super.visitVarInsn(Opcodes.ALOAD, 2);
            super.visitJumpInsn(Opcodes.IFNONNULL, rethrow);
            super.visitVarInsn(Opcodes.ALOAD, 3);
            super.visitVarInsn(Opcodes.ASTORE, 2);
            super.visitJumpInsn(Opcodes.GOTO, continueLoop);
            // A later failure is added as suppressed to the first, unless it is that same object,
            // since a throwable cannot suppress itself.
            super.visitLabel(rethrow);
            super.visitFrame(Opcodes.F_FULL, 4,
                    new Object[]{LADDER_WRITER, Opcodes.INTEGER, THROWABLE, THROWABLE}, 0, null);
            super.visitVarInsn(Opcodes.ALOAD, 2);
            super.visitVarInsn(Opcodes.ALOAD, 3);
            super.visitJumpInsn(Opcodes.IF_ACMPEQ, continueLoop);
            super.visitVarInsn(Opcodes.ALOAD, 2);
            super.visitVarInsn(Opcodes.ALOAD, 3);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    THROWABLE, "addSuppressed", "(Ljava/lang/Throwable;)V", false);
            super.visitLabel(continueLoop);
            super.visitFrame(Opcodes.F_FULL, 3,
                    new Object[]{LADDER_WRITER, Opcodes.INTEGER, THROWABLE}, 0, null);
            super.visitIincInsn(1, -1);
            super.visitJumpInsn(Opcodes.GOTO, loop);
            // After the last slot the first failure, if any, is thrown; otherwise the method
            // returns normally.
            super.visitLabel(done);
            super.visitFrame(Opcodes.F_FULL, 3,
                    new Object[]{LADDER_WRITER, Opcodes.INTEGER, THROWABLE}, 0, null);
            super.visitVarInsn(Opcodes.ALOAD, 2);
            super.visitJumpInsn(Opcodes.IFNULL, returnLabel);
            super.visitVarInsn(Opcodes.ALOAD, 2);
            super.visitInsn(Opcodes.ATHROW);
            super.visitLabel(returnLabel);
            super.visitFrame(Opcodes.F_FULL, 3,
                    new Object[]{LADDER_WRITER, Opcodes.INTEGER, THROWABLE}, 0, null);
            super.visitInsn(Opcodes.RETURN);
        }

        /**
         * All original instructions, handlers, frames, line numbers and local-variable entries are
         * dropped, since the body emitted in visitCode replaces them entirely.
         */
        @Override
        public void visitInsn(int opcode) {
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
        }

        @Override
        public void visitVarInsn(int opcode, int variable) {
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name,
                                    String descriptor, boolean isInterface) {
        }

        @Override
        public void visitInvokeDynamicInsn(String name, String descriptor,
                                           Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
        }

        @Override
        public void visitLabel(Label label) {
        }

        @Override
        public void visitLdcInsn(Object value) {
        }

        @Override
        public void visitIincInsn(int variable, int increment) {
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label defaultLabel, Label... labels) {
        }

        @Override
        public void visitLookupSwitchInsn(Label defaultLabel, int[] keys, Label[] labels) {
        }

        @Override
        public void visitMultiANewArrayInsn(String descriptor, int dimensions) {
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end,
                                       Label handler, String type) {
        }

        @Override
        public void visitFrame(int type, int numLocal, Object[] local,
                               int numStack, Object[] stack) {
        }

        @Override
        public void visitLineNumber(int line, Label start) {
        }

        @Override
        public void visitLocalVariable(String name, String descriptor, String signature,
                                       Label start, Label end, int index) {
        }

        /**
         * Fixed values for the emitted body: at most two stack slots are in use, and locals are
         * this, index, first failure and current failure.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            super.visitMaxs(3, 4);
        }
    }

    /**
     * Result of one class scan: new bytes or null when unchanged, the six per-class tallies, and
     * whether LadderWriter has or has just gained the held-slot cleanup.
     */
    private record ReadPatch(byte[] bytecode, int intReads,
                             int floatReads, int voidSaves, int booleanSaves,
                             int voidLogs, int stringLogs, boolean cleanupReady) {}
}
