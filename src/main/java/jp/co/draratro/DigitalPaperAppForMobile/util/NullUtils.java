package jp.co.draratro.DigitalPaperAppForMobile.util;

public final class NullUtils {

    /**
     * Returns {@code object1} if it is not null, otherwise returns the {@code object2} argument.
     *
     * @param object1 the object to return if it is not null
     * @param object2 the object to return if the first is null
     * @return the first argument if it is not null, otherwise the second
     */
    public static <T> T firstNonNull(T object1, T object2) {
        // Returns null when both arguments are null.
        return object1 != null ? object1 : object2;
    }

    /**
     * If the given {@code value} is not {@code null} then returns the result of {@code valueMap.apply(value)}.
     * Otherwise returns the {@code nullValue}.
     *
     * @param value the nullable value to return or return a value for.
     * @param nullValue the value to return if {@code value} is {@code null}. Returned object is "nullable".
     * @param valueMap the function that will be called to return non-{@code null} transformed value.
     * @return the original or transformed value.
     *
     * @param <V> type of the given {@code value}.
     * @param <R> result value type
     */
    public static <V, R> R mapIfNotNull(V value, R nullValue, Transformer<V, R> valueMap) {
        // valueMap is called only for a non-null value, and its result is returned as is.
        return value != null ? valueMap.apply(value) : nullValue;
    }

    /**
     * A single abstract method, so callers can pass a lambda.
     */
    public interface Transformer<T, R> {
        R apply(T value);
    }
}
