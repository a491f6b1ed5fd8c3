package nl.solleria.jimbo.meta;

import nl.solleria.jimbo.client.ObjectDataProvider;

/**
 * Supplies the version of the server's API.
 */
public interface ApiVersionProvider extends ObjectDataProvider<ApiVersion, Void> {
}
