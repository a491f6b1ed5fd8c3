package nl.solleria.jimbo.general.categorisation;

import nl.solleria.jimbo.client.ObjectDataProvider;

/**
 * Supplies the categorisation.
 */
public interface CategorisationProvider extends ObjectDataProvider<Categorisation, Void> {
}
