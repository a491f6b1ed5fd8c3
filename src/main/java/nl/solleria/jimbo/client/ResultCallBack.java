package nl.solleria.jimbo.client;

/**
 * Callback of an object retrieval: onStart, then onEnd, then the result or the error.
 */
public interface ResultCallBack<Result> {

    void processResult(Result result);

    void processError(Exception exception);

    void onStart();

    void onEnd();
}
