/*
 * Connects Categorisation's JSON reading and writing to the client's input and output handler
 * interfaces, decoding and encoding the streams as UTF-8.
 */
package nl.solleria.jimbo.general.categorisation;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.client.BaseOutputHandler;

public class CategorisationResponseJsonHandler {
	
	public static class ObjectResponseJsonHandler implements BaseInputHandler<Categorisation> {
		
		public ObjectResponseJsonHandler() {}
		
	    @Override
	    public Categorisation process(InputStream input) throws IOException {
	    	// Decoded as UTF-8, the charset that the writer below names.
	    	JsonReader reader = new JsonReader(new InputStreamReader(input, "UTF-8"));
	    	
	    	// Lenient mode lets the reader accept input that strict JSON parsing would reject.
	    	reader.setLenient(true);
	    	
	    	return Categorisation.fromJson(reader);
	    }
		
	}
	
	public static class ObjectJsonWriter implements BaseOutputHandler<Categorisation> {
	   	
	   	public ObjectJsonWriter() { }
	   	
	   	@Override
	   	public void process(OutputStream output, Categorisation object) throws IOException {
	   		JsonWriter writer = new JsonWriter(new OutputStreamWriter(output,"UTF-8"));
	   		
	   		writer.setLenient(true);
	   		object.toJson(writer);
	       	// Closing flushes the buffered text and also closes the output stream that was passed
	       	// in.
	       	writer.close();
	   	}
	   	   	
	}

}
