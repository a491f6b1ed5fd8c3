package nl.solleria.jimbo.related;

import java.util.List;

import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.objects.RelatedObject;

/**
 * Supplies the objects related to an object.
 */
public interface RelatedObjectsProvider extends ObjectDataProvider<RelatedObject, String>, ListDataProvider<List<RelatedObject>, RelatedObjectsFilter> {
}
