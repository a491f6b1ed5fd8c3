package nl.solleria.jimbo.client;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an object to a stream.
 */
public interface BaseOutputHandler<T> {

    void process(OutputStream outputStream, T data) throws IOException;
}
