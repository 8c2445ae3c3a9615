package systems.solririx.shared.utils;

/** Null-safe defaults. */
public final class OrEmpty {
    private OrEmpty() {
    }

    /** The value, or the default when it is null. */
    public static <T> T valueOrDef(T value, T def) {
        return value == null ? def : value;
    }
}
