package app.tunnel;

/**
 * Small helpers for hash codes and messages.
 */
public final class HashUtils {
    private HashUtils() {
    }

    /** One step of a field-by-field hash: (result + hash of value) * multiplier; null hashes as 0. */
    public static int mixHash(Object value, int result, int multiplier) {
        return (result + (value == null ? 0 : value.hashCode())) * multiplier;
    }

    public static String describeIndex(int index, int size, String indexLabel, String sizeLabel) {
        return indexLabel + index + sizeLabel + size;
    }
}
