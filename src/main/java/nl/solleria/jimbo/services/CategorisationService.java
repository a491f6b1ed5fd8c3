/*
 * Keeps a registry of named categorisation services, each pairing an HTTP client that fetches one
 * Categorisation from a base URI with a local-file client that reads and writes one in local
 * storage. initialize must run before addNamedService, because every named service is built with
 * the stored application as its file context. Both clients parse with the same
 * ObjectResponseJsonHandler, and when both sides have a result the server copy wins over the local
 * one.
 */
package nl.solleria.jimbo.services;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.client.LocalFileClient;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.general.categorisation.CategorisationResponseJsonHandler;

public class CategorisationService implements Service {
    public static final String name = "CategorisationService";

    protected JimboApplication application;

    /**
     * The categorisations by their unique key.
     */
    protected Map<String, Categorisation> categorisations = new HashMap<>();

    /**
     * The services used for categorisations by their key.
     */
    protected Map<String, NamedCategorisationService> categorisationServices = new HashMap<>();

    @Override
    public void initialize(Application application) {
        // The cast throws ClassCastException when the application is not a JimboApplication.
        this.application = (JimboApplication) application;
    }

    public NamedCategorisationService addNamedService(String key, String baseUri, String localStorage) {
        NamedCategorisationService service = new NamedCategorisationService(application, baseUri, localStorage);
        // Adding under a key already in use replaces the earlier service in the map, and only the
        // new one is returned.
        categorisationServices.put(key, service);

        return service;
    }

    public NamedCategorisationService getNamedService(String key) {
        // Returns null for a key that was never added.
        return categorisationServices.get(key);
    }

    @Override
    public void destroy() {
        // no action needed for shutdown
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Being a non-static inner class, each instance keeps a reference to the enclosing
     * CategorisationService.
     */
    public class NamedCategorisationService extends OnAndOfflineObjectService<Categorisation, Void> {
        protected String localSource;

        public NamedCategorisationService(JimboApplication application, String uri, String localSource) {
            setHttpClient(new CategorisationHttpClient(uri));

            // Kept so store can pass the same local source to the local client.
            this.localSource = localSource;
            setLocalClient(new LocalCategorisationClient(application, localSource));
        }

        @Override
        public void store(Categorisation object, Void filter) {
            ((LocalCategorisationClient) getLocalClient()).store(object, localSource);
        }

        @Override
        public Categorisation combine(Categorisation local, Categorisation http) {
            // The server result wins whenever it exists; with http null the local copy is
            // returned, and with both null the result is null.
            return (http != null) ? http : local;
        }

        /**
         * Retrieve the Categorisation information from the server using the ObjectResponseJsonHandler.
         */
        private class CategorisationHttpClient extends BaseHttpClient implements ObjectDataProvider<Categorisation, Void> {
            protected String baseUri;

            CategorisationHttpClient(String baseUri) {
                this.baseUri = baseUri;
            }

            @Override
            public Categorisation getObject(Void filterObject) {
                // The filter is ignored, so every call requests the same base URI.
                return getAndProcessData(baseUri, new CategorisationResponseJsonHandler.ObjectResponseJsonHandler());
            }
        }

        private class LocalCategorisationClient extends LocalFileClient implements ObjectDataProvider<Categorisation, Void> {

            LocalCategorisationClient(Context context, String source) {
                super(context, source);
            }

            /**
             * Reads the local file to build a Categorisation object.
             *
             * @param filterObject not used
             * @return categorisation
             */
            @Override
            public Categorisation getObject(Void filterObject) {
                try {
                    return getAndProcessData(new CategorisationResponseJsonHandler.ObjectResponseJsonHandler());
                } catch (Exception e) {
                    // Any read or parse failure reaches the caller as an unchecked
                    // RuntimeException wrapping the cause.
                    throw new RuntimeException(e);
                }
            }

            void store(Categorisation object, String source) {
                try {
                    writeData(new CategorisationResponseJsonHandler.ObjectJsonWriter(), object);
                } catch (Exception e) {
                    // Write failures are likewise rethrown unchecked, so a failed store is not
                    // silently dropped.
                    throw new RuntimeException(e);
                }
            }

        }
    }
}
