package nl.solleria.jimbo.general.categorisation;

/**
 * A category filter on the role of an object.
 */
public class CategoryRoleFilter extends CategoryFilter {

    public CategoryRoleFilter(CategoryFilter source) {
        this.name = source.name;
        this.value = source.value;
    }
}
