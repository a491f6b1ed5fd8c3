package nl.solleria.jimbo.client;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: records what a retrieval task hands to its callback, in the order of the calls.
 */
public class Received<T> implements ResultsCallBack<T>, ResultCallBack<T> {

    public final List<String> calls = new ArrayList<>();
    public T result;
    public Exception error;

    /**
     * Runs the task with one parameter, waits for its background part, then lets the main looper
     * deliver the callbacks.
     */
    @SafeVarargs
    public static <P> void run(AsyncTask<P, ?, ?> task, P... parameter) throws Exception {
        task.execute(parameter).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void processResults(T results) {
        calls.add("result");
        result = results;
    }

    @Override
    public void processResult(T result) {
        processResults(result);
    }

    @Override
    public void processError(Exception exception) {
        calls.add("error");
        error = exception;
    }

    @Override
    public void onStart() {
        calls.add("start");
    }

    @Override
    public void onEnd() {
        calls.add("end");
    }
}
