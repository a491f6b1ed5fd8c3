package nl.solleria.jimbo.objects;

/**
 * Something with a name, a description, an id and contact details.
 */
public interface Describable {

    String getName();

    String getDescription();

    String getUsoId();

    ContactInfo getContactInfo();
}
