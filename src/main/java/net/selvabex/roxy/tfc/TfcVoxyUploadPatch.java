/*
 * Inspects Voxy's model-bake upload object by reflection, copying its native model and texture
 * buffers into byte arrays so callers can compare uploads byte for byte. A per-thread token marks
 * one uploader for a texture-only upload. armAtlasOnly sets the token, and the next atlasOnly call
 * on that thread consumes it and checks that no biome-colour data goes with the upload. Fields are
 * looked up through the class hierarchy and cached per class.
 */
package net.selvabex.roxy.tfc;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.system.MemoryUtil;

public final class TfcVoxyUploadPatch {
    private static final String UPLOADER = "me.cortex.voxy.client.core.model.ModelFactory$ModelBakeResultUpload";
    /**
     * copyBuffer returns null for a model buffer of any other size.
     */
    private static final long MODEL_BYTES = 64L;
    /**
     * The texture buffer must be exactly this size, while only the first TEXTURE_UPLOAD_BYTES are
     * scanned for alpha.
     */
    private static final long TEXTURE_BUFFER_BYTES = 8184L;
    private static final int TEXTURE_UPLOAD_BYTES = 8160;
    /**
     * Holds the armed uploader for the current thread only; arming again before the token is
     * consumed is refused.
     */
    private static final ThreadLocal<Object> ATLAS_ONLY = new ThreadLocal<>();
    private static final ClassValue<Map<String, Field>> FIELDS = new ClassValue<>() {
        @Override
        protected Map<String, Field> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    private TfcVoxyUploadPatch() {
    }

    /**
     * Returns null when the object is not the uploader, when the model buffer is missing, or when
     * its size is not 64.
     */
    public static byte[] modelBytes(Object uploader) {
        return copyBuffer(uploader, "model", MODEL_BYTES);
    }

    public static boolean sameModelBytes(Object uploader, byte[] expected) {
        byte[] actual = modelBytes(uploader);
        // A null on either side compares unequal, so a missing buffer never counts as a match.
        return actual != null && expected != null && Arrays.equals(actual, expected);
    }

    public static boolean modelUsesBiomeColours(Object uploader) {
        byte[] model = modelBytes(uploader);
        // Reads an int at byte offset 24 in native byte order and tests the bit with value 2. When
        // no model bytes can be read it answers true, which makes atlasOnly refuse.
        return model == null || (ByteBuffer.wrap(model).order(ByteOrder.nativeOrder()).getInt(24) & 2) != 0;
    }

    public static byte[] textureAlphaBytes(Object uploader) {
        byte[] texture = copyBuffer(uploader, "texture", TEXTURE_BUFFER_BYTES);
        if (texture == null) return null;

        // Takes every fourth byte starting at index 3, giving 8160 / 4 = 2040 values: alpha[0] =
        // texture[3] and alpha[2039] = texture[8159], all within the 8184-byte copy.
        byte[] alpha = new byte[TEXTURE_UPLOAD_BYTES / 4];
        for (int i = 0; i < alpha.length; i++) {
            alpha[i] = texture[i * 4 + 3];
        }
        return alpha;
    }

    public static boolean sameTextureAlpha(Object uploader, byte[] expected) {
        byte[] actual = textureAlphaBytes(uploader);
        return actual != null && expected != null && Arrays.equals(actual, expected);
    }

    /**
     * Fails fast on a foreign object or on a token that was never consumed. Each arm must
     * therefore be followed by an atlasOnly call on the same thread.
     */
    public static void armAtlasOnly(Object uploader) {
        if (!isUploader(uploader)) throw new IllegalArgumentException("Unsupported Voxy texture uploader");
        if (ATLAS_ONLY.get() != null) throw new IllegalStateException("Voxy atlas-only upload was already armed");
        ATLAS_ONLY.set(uploader);
    }

    public static boolean atlasOnly(Object uploader) {
        Object armed = ATLAS_ONLY.get();
        if (armed == null) return false;
        // The token is removed before it is validated, so a mismatch throws but still leaves the
        // thread disarmed. With no armed token the method returns false.
        ATLAS_ONLY.remove();
        if (armed != uploader || !isUploader(uploader)) {
            throw new IllegalStateException("Voxy atlas-only upload token did not match the active uploader");
        }
        // A pending biome upload index, a biome upload object, or the biome-colour bit in the
        // model each reject the texture-only upload.
        if (intField(uploader, "biomeUploadIndex") != -1
                || objectField(uploader, "biomeUpload") != null
                || modelUsesBiomeColours(uploader)) {
            throw new IllegalStateException("Refusing TFC texture-only upload with a biome-colour update");
        }
        return true;
    }

    private static byte[] copyBuffer(Object uploader, String name, long expectedSize) {
        if (!isUploader(uploader)) return null;
        Object buffer = objectField(uploader, name);
        if (buffer == null) return null;

        // Read the buffer's raw fields directly.
        long size = longField(buffer, "size");
        long address = longField(buffer, "address");
        // The size must equal the expected length and fit in an int array, and the address must be
        // nonzero, before any native memory is read.
        if (size != expectedSize || address == 0L || size > Integer.MAX_VALUE) return null;

        byte[] bytes = new byte[(int) size];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = MemoryUtil.memGetByte(address + i);
        }
        return bytes;
    }

    private static boolean isUploader(Object value) {
        // Compares the exact class name, so a subclass does not qualify.
        return value != null && value.getClass().getName().equals(UPLOADER);
    }

    private static Object objectField(Object owner, String name) {
        try {
            // A missing field surfaces as IllegalStateException from field(); access failures are
            // wrapped the same way.
            return field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Unable to read Voxy uploader field " + name, failure);
        }
    }

    private static int intField(Object owner, String name) {
        try {
            return field(owner.getClass(), name).getInt(owner);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Unable to read Voxy uploader field " + name, failure);
        }
    }

    private static long longField(Object owner, String name) {
        try {
            return field(owner.getClass(), name).getLong(owner);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Unable to read Voxy buffer field " + name, failure);
        }
    }

    private static Field field(Class<?> type, String name) {
        // Walks from the class up through its superclasses and makes the first matching
        // declaration accessible; computeIfAbsent caches it by class and name. When no field is
        // found it throws and caches nothing, so the search repeats on the next call.
        return FIELDS.get(type).computeIfAbsent(name, key -> {
            Class<?> current = type;
            while (current != null) {
                try {
                    Field field = current.getDeclaredField(key);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException absent) {
                    current = current.getSuperclass();
                }
            }
            throw new IllegalStateException("Missing Voxy compatibility field " + type.getName() + "." + key);
        });
    }
}
