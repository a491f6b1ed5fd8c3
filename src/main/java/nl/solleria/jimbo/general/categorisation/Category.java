/*
 * Represents one node of a category tree: an id, a localized description, icon lists, filters, sub
 * categories and a link back to the parent. fromJson sets the parent link on each child, which
 * lets the icon URL getters fall back to the nearest ancestor that has an image. Static helpers
 * search a category array recursively, either by equality or by id. getAllSubCategories flattens a
 * subtree into a list.
 */
package nl.solleria.jimbo.general.categorisation;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.objects.Image;
import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.JsonSerializable;
import nl.solleria.jimbo.objects.LocalizedString;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class Category extends JsonListSerializer<Category> implements JsonSerializable<Category> {
    
    /**
     * The id of the category
     */
    protected String id;
    
    /**
     * Set by fromJson on each sub category and not written by toJson, so it is rebuilt only when
     * the tree is read.
     */
    protected Category parent;
    
    /**
     * The human readable description of the category
     */
    protected LocalizedString description;    
	
	/**
	 * The icon image for this category
	 */
	protected List<Image> icons;

	/**
	 * The icon image for this category used on a map
	 */
	protected List<Image> mapIcons;
	
	/**
	 * The sub categories of this category
	 */
    protected Category[] categories;
    
    /**
     * The filters that make up this category
     */
    protected CategoryFilter[] filters;
    
    public Category() {    	
    }
    
    public Category(String id) {
        this.id = id;
    }    
	
    public LocalizedString getDescription() {
		return description;
	}

	public void setDescription(LocalizedString description) {
		this.description = description;
	}

	public Category[] getCategories() {
		return categories;
	}

	public void setCategories(Category[] categories) {
		this.categories = categories;
	}
	
	public void setCategories(List<Category> categories) {
		setCategories(categories.toArray(new Category[categories.size()]));
	}

	public CategoryFilter[] getFilters() {
		return filters;
	}

	public void setFilters(CategoryFilter[] filters) {
		this.filters = filters;
	}
	
	public void setFilters(List<CategoryFilter> filters) {
		setFilters(filters.toArray(new CategoryFilter[filters.size()]));
	}	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParent(Category parent) {
		this.parent = parent;
	}
	
	public void setIcons(List<Image> icons) {
        this.icons = icons;
    }
		
	public List<Image> getIcon() {
        return this.icons;
    }
	
	public void setMapIcons(List<Image> icons) {
        this.mapIcons = icons;
    }
		
	public List<Image> getMapIcons() {
        return this.mapIcons;
    }
	
	/**
	 * Walks upward from this category through its parents and returns the first image URL of the
	 * first category whose icon list is non-empty, or null if none has one. A child without icons
	 * under a parent with icons gets the parent's first URL. If that first image has a null URL,
	 * the walk keeps going upward.
	 */
	public String getIconImageUrl() {
		Category c = this;
		String iconUrl = null;
		
		while (c != null && iconUrl == null) {
			if (c.icons != null && c.icons.size() > 0) {
				iconUrl = c.icons.get(0).getImage_url();
			}
		
			c = c.parent;
		}
		
		return iconUrl;
	}
	
	
	/**
	 * Uses the same upward walk as getIconImageUrl, but over mapIcons.
	 */
	public String getMapIconImageUrl() {
		Category c = this;
		String iconUrl = null;

		while (c != null && iconUrl == null) {
			if (c.mapIcons != null && c.mapIcons.size() > 0) {
				iconUrl = c.mapIcons.get(0).getImage_url();
			}
		
			c = c.parent;
		}
		
		return iconUrl;
	}
	
	
	/**
	 * Two categories are equal when their ids match, whatever their other fields hold.
	 */
	public boolean equals(Object o) {
		if (o instanceof Category) {
			Category other = (Category) o;
			
			return other.id.equals(this.id);
		}
		
		return false;
	}	
	
	public Category getParent() {
		return this.parent;
	}

	@Override
	public Category fromJson(JsonReader reader) throws IOException {
		Category category = new Category();
		
		reader.beginObject();
		
		while (reader.hasNext()) {
			String name = reader.nextName();
			
			switch (name) {
			case "verbose_name": category.description = JsonParseUtils.jrNextValueOrNull(reader, LocalizedString.class); break;
			case "filters": category.setFilters(CategoryFilter.listFromJson(reader)); break;
			case "id": category.id = JsonParseUtils.jrNextStringOrNull(reader); break;
			case "icon": category.icons = JsonParseUtils.jrNextListOrNull(reader, Image.class); break;
			case "mapIcon": category.mapIcons = JsonParseUtils.jrNextListOrNull(reader, Image.class); break;
			case "categories": 
				// Each child gets its parent before it is stored, so the icon URL fallback works
				// as soon as parsing is done.
				List<Category> cats = listFromJson(reader);
				
				for (Category c: cats) 
					c.setParent(category);
				
				category.setCategories(cats.toArray(new Category[cats.size()])); 
				break;
			default: reader.skipValue();
			}								
		}
		
		reader.endObject();
		
		return category;
	}

	@Override
	public void toJson(JsonWriter writer) throws IOException {
		writer.beginObject();
				
		JsonParseUtils.jwValueOrNull(writer, "id", id);
		JsonParseUtils.jwValueOrNull(writer, "verbose_name", description);
		JsonParseUtils.jwValueOrNull(writer, "icon", icons);
		JsonParseUtils.jwValueOrNull(writer, "mapIcon", mapIcons);
		
		// The sub category array is copied into a list for the list writer, and a null array
		// becomes an empty list.
		List<Category> cats = new ArrayList<Category>();
		
		if (categories != null) {
			for (Category cat: categories)
				cats.add(cat);
		}
		
		JsonParseUtils.jwValueOrNull(writer, "categories", cats);
		
		// Filters are always written as an array, which is empty when filters is null.
		writer.name("filters");
		writer.beginArray();
		
		if (filters != null) {
			for (CategoryFilter filter: filters)
				filter.toJson(writer);
		}
		
		writer.endArray();
		
		writer.endObject();
	}
	
	/**
	 * Checks each category and then its whole subtree before moving on to the next sibling. An
	 * empty array gives false.
	 */
	public static boolean contains(Category[] categories, Category category) {
		for (Category c: categories) {
			if (c.equals(category))
				return true;
			else if (c.categories != null && contains(c.categories, category))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the first match in pre-order. A category with a null id is never matched itself, but
	 * its children are still searched.
	 */
	public static Category find(Category[] categories, String id) {
		for (Category c: categories) {
			if (c.id != null && c.id.equals(id))
				return c;
			
			Category sub = c.categories != null ? find(c.categories, id) : null;
			
			if (sub != null)
				return sub;
		}
		
		return null;
	}
	
	/**
	 * A category without sub categories returns a list that holds only itself.
	 */
	public List<Category> getAllSubCategories() {
		List<Category> subcategories = new ArrayList<Category>();
		
		if (categories != null && categories.length > 0) { 
			for (Category cat: categories) {
				subcategories.add(cat);
				subcategories.addAll(cat.getAllSubCategories());				
			}
		} else {
			subcategories.add(this);
		}
		
		return subcategories;
		
	}
	

}
