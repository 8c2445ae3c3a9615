package systems.solririx.shared.utils;

/**
 * Supplies the value (usually the exception to throw) when an expected value is missing; the
 * argument is the cause that made it missing, if any.
 */
@FunctionalInterface
public interface Supplier<T> {
    T onNull(Object cause);
}
