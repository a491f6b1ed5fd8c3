package nl.solleria.jimbo.client;

/**
 * Callback of a list retrieval: onStart, then onEnd, then the results or the error.
 */
public interface ResultsCallBack<ResultList> {

    void processResults(ResultList results);

    void processError(Exception exception);

    void onStart();

    void onEnd();
}
