package nl.solleria.jimbo.route.util;

/**
 * Callback helper for methods which require asynchronous handling
 * @param <T> the type argument
 */
public interface Callback<T> {
    /**
     * Callback method to supply a value to the caller
     * @param value the T value
     */
    void callback(T value);
}
