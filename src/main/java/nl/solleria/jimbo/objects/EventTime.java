/*
 * Start and end instants of an event, read from and written to a JSON object with startDateTime
 * and endDateTime keys. Both directions go through the JsonParseUtils date helpers, so the textual
 * date format is decided there.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class EventTime implements JsonSerializable<EventTime> {
    protected Date startDateTime;

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    protected Date endDateTime;


    @Override
    public EventTime fromJson(JsonReader reader) throws IOException {
        // Returns a new EventTime. A missing key leaves that date null, and unknown keys are
        // skipped.
        EventTime et = new EventTime();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "startDateTime":
                    et.setStartDateTime(JsonParseUtils.jrNextDateOrNull(reader));
                    break;
                case "endDateTime":
                    et.setEndDateTime(JsonParseUtils.jrNextDateOrNull(reader));
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return et;
    }

    @Override
    public void toJson(JsonWriter writer) throws IOException {
        // Both keys are always emitted through jwValueOrNull, giving the same object shape that
        // fromJson reads back.
        writer.beginObject();
        JsonParseUtils.jwValueOrNull(writer, "startDateTime", startDateTime);
        JsonParseUtils.jwValueOrNull(writer, "endDateTime", endDateTime);
        writer.endObject();
    }
}
