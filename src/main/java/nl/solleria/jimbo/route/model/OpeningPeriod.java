/*
 * Represents an opening period as a range of days within a year and reads it from JSON. Each bound
 * is an optional month/day pair. contains compares only the month and day of a date, so the year
 * does not matter, and it handles ranges that wrap past the year's end. periodsContains reports
 * open if any period in a list matches, and treats a missing or empty list as always open.
 */
package nl.solleria.jimbo.route.model;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.JsonSerializable;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class OpeningPeriod extends JsonListSerializer<OpeningPeriod> {

    protected DayOfYear fromDay;
    protected DayOfYear toDay;

    /**
     * A null date counts as inside every period.
     */
    public boolean contains(Date date) {
        if(date == null) {
            return true;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH counts from 0, so adding 1 gives the 1..12 months that the defaults below
        // and DayOfYear use.
        int dateMonth = calendar.get(Calendar.MONTH)+1;
        int dateDay = calendar.get(Calendar.DAY_OF_MONTH);

        // A missing fromDay means 1 January. A missing toDay means day 32 of month 12, which lies
        // past any real date, so the period runs to the year's end; the upper bound is exclusive.
        int fromDayInt = fromDay != null ? fromDay.day : 1;
        int fromMonthInt = fromDay != null ? fromDay.month : 1;
        int toDayInt = toDay != null ? toDay.day : 32;
        int toMonthInt = toDay != null ? toDay.month : 12;

        // period wraps around the end of the year
        if(fromMonthInt > toMonthInt) {
            if(dateMonth < fromMonthInt || (dateMonth == fromMonthInt && dateDay < fromDayInt)) {
                fromDayInt = 1;
                fromMonthInt = 1;
            } else {
                toDayInt = 32;
                toMonthInt = 12;
            }
        }

        // The start is inclusive and the end exclusive: for 1 Apr–1 Oct, 30 Sep is inside and 1
        // Oct is outside.
        return !(dateMonth < fromMonthInt || (dateMonth == fromMonthInt && dateDay < fromDayInt)) &&
               !(dateMonth > toMonthInt || (dateMonth == toMonthInt && dateDay >= toDayInt));
    }

    public static boolean periodsContains(List<OpeningPeriod> openingPeriods, Date date) {
        if(openingPeriods == null || openingPeriods.size() == 0) {
            return true;
        }
        // The first matching period ends the search.
        for(OpeningPeriod period : openingPeriods) {
            if(period.contains(date)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public OpeningPeriod fromJson(JsonReader jr) throws IOException {
        // A bound whose key is absent stays null, and contains treats it as open-ended.
        OpeningPeriod instance = new OpeningPeriod();
        jr.beginObject();
        while (jr.hasNext()) {
            switch(jr.nextName()) {
                case "fromDay":
                    instance.fromDay = JsonParseUtils.jrNextValueOrNull(jr, DayOfYear.class);
                    break;
                case "toDay":
                    instance.toDay = JsonParseUtils.jrNextValueOrNull(jr, DayOfYear.class);
                    break;
                default:
                    jr.skipValue();
                    break;
            }
        }
        jr.endObject();
        return instance;
    }

    @Override
    public void toJson(JsonWriter jsonWriter) throws IOException {
        throw new IOException("Not implemented");
    }

    public static class DayOfYear implements JsonSerializable<DayOfYear> {

        /**
         * These default to 0 when absent from the JSON; month is read as 1..12 by contains.
         */
        int month;
        int day;

        @Override
        public DayOfYear fromJson(JsonReader jr) throws IOException {
            DayOfYear instance = new DayOfYear();
            jr.beginObject();
            while (jr.hasNext()) {
                switch(jr.nextName()) {
                    case "month":
                        instance.month = jr.nextInt();
                        break;
                    case "day":
                        instance.day = jr.nextInt();
                        break;
                    default:
                        jr.skipValue();
                        break;
                }
            }
            jr.endObject();
            return instance;
        }

        @Override
        public void toJson(JsonWriter jsonWriter) throws IOException {
            throw new IOException("Not implemented");
        }
    }
}
