package nl.solleria.jimbo.spot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import nl.solleria.jimbo.general.BoundingBox;
import nl.solleria.jimbo.general.GeoPoint;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.general.categorisation.CategoryFilter;
import nl.solleria.jimbo.objects.RelatedObject;

/**
 * Lists and the extraParams map are held by reference, not copied, so changing them later through
 * the builder or a getter also changes this filter.
 */
public class SpotsFilter {
  private List<Category> categories;

  private GeoPoint location;
  private BoundingBox boundingBox;
  private List<String> ids;
  private String search;
  private Integer nrResults = 50;
  private Integer start = 0;
  private String language;
  private HashMap<String, String> extraParams = new HashMap<>();

  public SpotsFilter(GeoPoint location, BoundingBox boundingBox, List<Category> categories, String search,
                      Integer nrResults, Integer start, String language, List<String> ids, HashMap<String, String> extraParams) {
    this.location = location;
    this.boundingBox = boundingBox;
    this.categories = categories;
    this.search = search;
    this.nrResults = nrResults;
    this.start = start;
    this.language = language;
    this.extraParams = extraParams;
    this.ids = ids;
  }

  /**
   * Get the spot filter's location based data.
   *
   * @return is location based?
   */
  public boolean isLocationFilter() {
    // Location takes precedence: SpotsQuery never sends the bounding box when this returns true.
    return location != null;
  }

  /**
   * Get the sub categories that should be used for filtering.
   *
   * @return the sub categories
   */
  public List<Category> getCategories() {
    return categories;
  }

  /**
   * Get the category based filters.
   *
   * @return the filters
   */
  public List<CategoryFilter> getFilters() {
    // Never null; the list is empty when there are no categories or none of them carry filters.
    List<CategoryFilter> filters = new ArrayList<>();
    if (categories != null) {
      for (Category cat : categories) {
        if (cat.getFilters() != null) {
          filters.addAll(Arrays.asList(cat.getFilters()));
        }
      }
    }
    return filters;
  }

  /**
   * Get the spot filter's bounding box.
   * 
   * @return the bounding box
   */
  public BoundingBox getBoundingBox() {
    return boundingBox;
  }

  /**
   * Get the spot filter's location
   *
   * @return the location
   */
  public GeoPoint getLocation() {
    return location;
  }

  /**
   * Get the start result to return.
   *
   * @return the start number
   */
  public Integer getStart() {
    return start;
  }

  /**
   * Get the word(s) to search for.
   * 
   * @return the search words
   */
  public String getSearch() {
    return search;
  }

  /**
   * Get the number of results to return.
   * 
   * @return the number
   */
  public Integer getNrResults() {
    return nrResults;
  }

  public HashMap<String, String> getExtraParams() {
    return extraParams;
  }

  public List<String> getIds() {
    return ids;
  }

  public String getLanguage() {
    return language;
  }

  /**
   * Builder class for SpotsFilters.
   */
  public static class SpotFilterBuilder {

    private List<Category> categories = null;
    private HashMap<String, String> extraParams = new HashMap<>();
    private GeoPoint location = null;
    private BoundingBox boundingBox = null;
    private String search = null;
    private Integer nrResults = 50;
    private Integer start = 0;
    private List<String> ids = null;
    private String language = null;

    /**
     * Copies references only. The builder then shares the lists and the extraParams map with the
     * source, so extraParams(...) on it also adds entries to the source filter.
     */
    public SpotFilterBuilder cloneSpotsFilter(SpotsFilter spotsFilter) {
      location = spotsFilter.location;
      boundingBox = spotsFilter.boundingBox;
      categories = spotsFilter.categories;
      search = spotsFilter.search;
      nrResults = spotsFilter.nrResults;
      start = spotsFilter.start;
      language = spotsFilter.language;
      ids = spotsFilter.ids;
      extraParams = spotsFilter.extraParams;
      return this;
    }

    /**
     * Each build passes the builder's own map, so filters built from one builder share extraParams
     * with it and with each other.
     */
    public SpotsFilter build() {
      return new SpotsFilter(location, boundingBox, categories, search, nrResults, start, language, ids, extraParams);
    }

    public SpotFilterBuilder categories(List<Category> categories) {
      this.categories = categories;
      return this;
    }

    public SpotFilterBuilder setMainCategory(Category mainCategory) {
      // A null main category clears categories; otherwise all of its sub categories are used.
      return categories(mainCategory != null ? mainCategory.getAllSubCategories() : null);
    }

    public SpotFilterBuilder location(GeoPoint location) {
      this.location = location;
      return this;
    }

    public SpotFilterBuilder boundingBox(BoundingBox boundingBox) {
      this.boundingBox = boundingBox;
      return this;
    }

    public SpotFilterBuilder nrResults(Integer nrResults) {
      this.nrResults = nrResults;
      return this;
    }

    public SpotFilterBuilder start(Integer start) {
      this.start = start;
      return this;
    }

    public SpotFilterBuilder language(String language, String[] validLanguages) {
      // A language not listed in validLanguages is ignored, and the previous value (null by
      // default) is kept.
      if (Arrays.asList(validLanguages).contains(language)) {
        this.language = language;
      }
      return this;
    }

    public SpotFilterBuilder extraParams(String[] params) {
      for (String param : params) {
        // Each entry must have the form "key|value". The pipe is escaped because split takes a
        // regex. Example: "a|b|c" puts a=b and drops c; "a" or "a|" puts a="". A repeated key
        // keeps the last value.
        String[] parts = param.split("\\|");
        extraParams.put(parts[0], parts.length > 1 ? parts[1] : "");
      }
      return this;
    }

    public SpotFilterBuilder relatedObjects(List<RelatedObject> relatedObjects) {
      // Null leaves ids untouched. Otherwise ids is replaced by the ids of the two spot classes
      // only. An empty result is treated by SpotsQuery as having no ids.
      if (relatedObjects != null) {
        ids = new ArrayList<>();
        for (RelatedObject relatedObject : relatedObjects) {
          if (relatedObject.getClazz().equals("uso.db.model.AddressableSpot") || relatedObject.getClazz().equals("uso.db.model.Spot")){
            ids.add(relatedObject.getId());
          }
        }
      }
      return this;
    }

    public SpotFilterBuilder search(String search) {
      this.search = search;
      return this;
    }
  }

}
