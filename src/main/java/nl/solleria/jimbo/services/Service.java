package nl.solleria.jimbo.services;

import android.app.Application;

/**
 * An application service, kept in the ServicesRegistry under its name.
 */
public interface Service {

    /**
     * State of a synchronisation, as posted on the blackboard: listeners see start, then finish or
     * error.
     */
    enum SyncStatus {
        start, finish, error
    }

    void initialize(Application application);

    void destroy();

    String getName();
}
