package nl.solleria.jimbo.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a response or a file into an object.
 */
public interface BaseInputHandler<T> {

    T process(InputStream inputStream) throws IOException;
}
