/*
 * Describes a filter as a name and value pair, read from and written to JSON with Gson's streaming
 * API. Categorisation indexes the filters named "roles" by their value to map spots to categories.
 * fromJson may return a CategoryRoleFilter, chosen by the object's class tag.
 */
package nl.solleria.jimbo.general.categorisation;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CategoryFilter {
	
    protected String name;
    protected String value;
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getValue() {
        return value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
    public static CategoryFilter fromJson(JsonReader reader) throws IOException {
    	CategoryFilter filter = new CategoryFilter();
		
		reader.beginObject();
		
		while (reader.hasNext()) {
			String name = reader.nextName();
			
			// A matching class tag swaps the instance for a CategoryRoleFilter built from the
			// filter read so far. Fields read before the tag reach that constructor through the
			// old instance, and fields read after it are set on the new one.
			if (name.equals("_clazz") && reader.peek() != JsonToken.NULL) {
				
				if ("uso.db.categorization.RoleFilter".equals(reader.nextString())) {
					filter = new CategoryRoleFilter(filter);
				}
				
			} else if (name.equals("name") && reader.peek() != JsonToken.NULL)
				filter.setName(reader.nextString());
			else if (name.equals("value") && reader.peek() != JsonToken.NULL)
				filter.setValue(reader.nextString());
			else 
				reader.skipValue();
		}
		
		reader.endObject();
		
		return filter;
	}
    
 /**
  * Reads a JSON array of filter objects in order, and an empty array gives an empty list.
  */
 public static List<CategoryFilter> listFromJson(JsonReader reader) throws IOException {
    	
    	reader.beginArray();
    	
    	List<CategoryFilter> filters = new ArrayList<CategoryFilter>();
    	
    	while (reader.hasNext()) {
    		filters.add(CategoryFilter.fromJson(reader));
    	}
    	
    	reader.endArray();
    	
    	return filters;
    }	
	
	/**
	 * A null name or value is written as JSON null, so both keys are always present.
	 */
	public void toJson(JsonWriter writer) throws IOException {
		writer.beginObject();
		
		writer.name("name");
		
		if (name != null)
			writer.value(name);
		else
			writer.nullValue();
		
		writer.name("value");
		
		if (value != null)
			writer.value(value);
		else
			writer.nullValue();
		
		writer.endObject();
	}	

}
