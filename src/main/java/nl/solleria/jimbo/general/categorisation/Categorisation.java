/*
 * Holds a categorisation tree that is read from and written to JSON with Gson's streaming reader
 * and writer. It also keeps a lookup from "roles" filter values to the category that carries them,
 * so a spot can be matched to a category by its roles. setRootCategories is the only path that
 * rebuilds that lookup, so a new tree must be passed through it and not changed in place. Category
 * icons are fetched with Picasso into two caches keyed by category id. preloadIcons fills those
 * caches on a background task, and the by-id getters read only what is already cached.
 */
package nl.solleria.jimbo.general.categorisation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.solleria.jimbo.objects.Role;
import nl.solleria.jimbo.objects.Spot;

public class Categorisation {

	protected static final String TAG = "categorisation";
	
	/**
     * The unique identifier of this categorisation
     */
    protected String id = null;
	
    /**
     * The site identifier
     */
    protected String site = null;
        
    /**
     * The human readable name of this categorisation
     */
    protected String name = null;

    /**
     * Collection of top categories
     */
    protected Category[] rootCategories = null;
    
    /**
     * Maps each "roles" filter value to the category that holds the filter. It is empty until
     * setRootCategories rebuilds it.
     */
    protected HashMap<String,Category> roleMapping = new HashMap<String,Category>();
    
    /**
     * Icon caches keyed by category id. The by-id getters only read them, so they return null
     * until that icon has been loaded. They are synchronized, since the preload task writes them
     * while the main thread reads them.
     */
    protected Map<String,Bitmap> mapIconCache = Collections.synchronizedMap(new HashMap<String,Bitmap>());
    protected Map<String,Bitmap> iconCache = Collections.synchronizedMap(new HashMap<String,Bitmap>());

	/**
	 * Returns the stored array itself, so changes made to it or to its subtrees are not reflected
	 * in roleMapping.
	 */
	public Category[] getRootCategories() {
		return rootCategories;
	}

	public void setRootCategories(Category[] rootCategories) {
		this.rootCategories = rootCategories;
		
		// A fresh map replaces the old one so that role values from a previous tree do not linger.
		roleMapping = new HashMap<String,Category>();
		fillRoleMapping(rootCategories);
	}    

	/**
	 * Walks the tree depth-first and handles a category's children before its own filters. When
	 * two categories carry the same role value, the one put last wins. For a parent and a child
	 * that both hold "x", the parent is put after the child and keeps "x"; between siblings, the
	 * later one wins.
	 */
	protected void fillRoleMapping(Category[] categories) {
		for (Category r: categories) {
			if (r.getCategories() != null) {				
				fillRoleMapping(r.getCategories());
			}
			
			if (r.getFilters() != null) {				
				for (CategoryFilter f: r.getFilters()) {
					if ("roles".equals(f.getName())) {
						roleMapping.put(f.getValue(), r);
					}
				}
			}
		}
	}

	/**
	 * An empty list gives an empty array and an empty role mapping.
	 */
	public void setRootCategories(List<Category> rootCategories) {		
		setRootCategories(rootCategories.toArray(new Category[rootCategories.size()]));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Reads one JSON object, and unknown keys are skipped. A null site, name or id fails its
	 * branch test and falls to skipValue, so that field stays null. rootCategories goes through
	 * setRootCategories, which builds roleMapping.
	 */
	public static Categorisation fromJson(JsonReader reader) throws IOException {
		Categorisation categorisation = new Categorisation();
		
		reader.beginObject();
		
		while (reader.hasNext()) {
			String name = reader.nextName();
			
			if (name.equals("site") && reader.peek() != JsonToken.NULL)
				categorisation.setSite(reader.nextString());
			else if (name.equals("name") && reader.peek() != JsonToken.NULL)
				categorisation.setName(reader.nextString());
			else if (name.equals("id") && reader.peek() != JsonToken.NULL)
				categorisation.setId(reader.nextString());
			else if (name.equals("rootCategories")) {
				// This instance only provides the inherited list reader and is not kept.
				Category c = new Category();
				categorisation.setRootCategories(c.listFromJson(reader));
			} else 
				reader.skipValue();
		}
		
		reader.endObject();
		
		return categorisation;
	}
	
	/**
	 * Unset strings are written as JSON null, and rootCategories is always written as an array,
	 * which is empty when there is no tree.
	 */
	public void toJson(JsonWriter writer) throws IOException {
		writer.beginObject();
		
		writer.name("site");
		
		if (site != null)
			writer.value(site);
		else
			writer.nullValue();
		
		writer.name("name");
		
		if (name != null)
			writer.value(name);
		else
			writer.nullValue();
		
		writer.name("id");
		
		if (id != null)
			writer.value(id);
		else
			writer.nullValue();
		
		writer.name("rootCategories");
		writer.beginArray();
		
		if (rootCategories != null) {
			for (Category category: rootCategories)
				category.toJson(writer);
		}
		
		writer.endArray();
		
		writer.endObject();
	}
		
	public boolean contains(Category category) {
		return Category.contains(rootCategories, category);
	}	
	
    /**
     * Returns the category for the first role, in the spot's order, whose class has a mapping, or
     * null when none do. For example, roles of classes a and b where only b is mapped give b's
     * category.
     */
    public Category getCategoryForSpot(Spot spot) {
    	for (Role r: spot.getRoles()) {
    		if (roleMapping.get(r.getClazz()) != null)
    			return roleMapping.get(r.getClazz()); 
    	}
    	
    	return null;
    }
    

    /**
     * Searches depth-first and returns the first category in pre-order whose id matches.
     */
    public Category find(String id) {
    	return Category.find(rootCategories, id);
    }



    /**
     * Picasso's get blocks until the image is loaded, so this must run off the main thread, as
     * preloadIcons does. When the id is already cached, the icon is returned without a fetch.
     */
    protected Bitmap getIconForCategory(Context ctx, Category category) throws IOException {    	
    	Bitmap icon = iconCache.get(category.getId());
    	
    	if (icon == null) {
    		Log.d(TAG, "Loading category icon " + category.getIconImageUrl());
    		icon = Picasso.with(ctx).load(category.getIconImageUrl()).get();
    		iconCache.put(category.getId(),icon);
    	}
    	
    	return icon;
    }
    
    protected Bitmap getMapIconForCategory(Context ctx, Category category) throws IOException {    	
    	Bitmap icon = mapIconCache.get(category.getId());
    	
    	if (icon == null) {
    		Log.d(TAG, "Loading category map icon " + category.getMapIconImageUrl());
    		icon = Picasso.with(ctx).load(category.getMapIconImageUrl()).get();
    		mapIconCache.put(category.getId(),icon);
    	}
    	
    	return icon;
    }

	/**
	 * Returns null until the preload has stored the map icon for that id.
	 */
	public Bitmap getMapIconForCategoryId(String id) {
		return mapIconCache.get(id);
	}
	
	public Bitmap getIconForCategoryId(String id) {
		return iconCache.get(id);
	}
    
	// Loads the icons of the category and its sub categories synchronously, recursing through the tree
	protected void preloadIcons(Context context, Category category) {
		
		try {
			getIconForCategory(context,category);
			getMapIconForCategory(context,category);
		} catch (IOException e) {
			// If the icon fetch fails, that category's map icon is skipped as well, but the walk
			// still goes on into its sub categories.
			Log.e(TAG, "Exception preloading categorisation icons", e);
		}
		
		Category[] subCategories = category.getCategories();
		
		if (subCategories != null) {
			for (Category subCategory: subCategories) {
				preloadIcons(context, subCategory);
			}
		}
	}
	
	/**
	 * Starts one background pass over every root category and returns at once. rootCategories must
	 * be set before this is called, because the task reads it directly.
	 */
	public void preloadIcons(final Context context) {
		new AsyncTask<Void,Void,Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for (Category category: rootCategories) {
					preloadIcons(context, category);
				}
				
				return null;
			}
		}.execute();
	}	
}
