/*
 * Combines fetching the category list, narrowed by an ActionCategoryFilter, with fetching one
 * Category by a String key.
 */
package nl.solleria.jimbo.action;

import java.util.List;

import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.general.categorisation.Category;

public interface ActionCategoriesProvider extends ListDataProvider<List<Category>, ActionCategoryFilter>, ObjectDataProvider<Category, String> {

}
