package systems.solririx.shared;

/**
 * Supplies the value (usually the exception to throw) when an expected value is missing. The
 * no-argument form of {@link systems.solririx.shared.utils.Supplier}.
 */
@FunctionalInterface
public interface Supplier<T> extends systems.solririx.shared.utils.Supplier<T> {
    T onNull();

    @Override
    default T onNull(Object cause) {
        return onNull();
    }
}
