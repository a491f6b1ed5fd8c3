package nl.solleria.jimbo.related;

/**
 * Asks for the objects related to the object with the given id.
 */
public class RelatedObjectsFilter {

    private String objectId;

    public RelatedObjectsFilter(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }
}
