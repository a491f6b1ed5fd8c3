package nl.solleria.jimbo.services;

import android.net.Uri;

/**
 * A filter that can put itself into the query of a request.
 */
public interface FilterWithHttpSupport {

    Uri.Builder addParametersForHttpRequest(Uri.Builder uriBuilder);
}
