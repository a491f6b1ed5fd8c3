/*
 * Holds the criteria for an event list request: a date period, a location or a bounding box,
 * sub-categories whose filters become query parameters, and extra key/value parameters. The
 * constructors set DayType.TODAY without computing any dates. setDayType sets the period, and
 * getStartDate and getEndDate fill in defaults for whatever is still null. setSelectedCategory
 * narrows the sub-categories to that one category, and EventQuery reads the getters to build the
 * URL.
 */
package nl.solleria.jimbo.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import nl.solleria.jimbo.general.BoundingBox;
import nl.solleria.jimbo.general.GeoPoint;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.general.categorisation.CategoryFilter;

public class EventsFilter {
    private BoundingBox boundingBox;
    private Date startDate;
    private Date endDate;
    private GeoPoint location;
    private Integer start = 0;
    private Integer nrResults = 100;
    private HashMap<String,String> extraParams = new HashMap<>();

    /**
     * dayType records the last range chosen; the date fields hold the values actually sent.
     */
    protected DayType dayType;
    protected Category selectedCategory;

    public List<Category> getSubCategories() {
        return subCategories;
    }

    public List<String> getSubCategoryNames() {
        List<String> res = new ArrayList<>();
        // A null sub-category list yields no names, as in getFilters.
        if (this.subCategories != null) {
            for (Category cat : this.subCategories) {
                res.add(cat.getId());
            }
        }
        return res;
    }

    /**
     * Gathers the filters of every sub-category in list order, keeping duplicates; a null list
     * yields an empty result.
     */
    public List<CategoryFilter> getFilters() {
        List<CategoryFilter> filters = new ArrayList<>();
        if (this.subCategories != null) {
            for (Category cat : subCategories) {
                filters.addAll(Arrays.asList(cat.getFilters()));
            }
        }
        return filters;
    }

    public void setSubCategories(List<Category> subCategories) {
        this.subCategories = subCategories;
    }

    private List<Category> subCategories;

    /**
     * extraParams must be non-null because setExtraParams loops over it; an empty array adds
     * nothing.
     */
    public EventsFilter (Date startDate, BoundingBox boundingBox, List<Category> subCategories, String[] extraParams) {
        this.dayType = DayType.TODAY;
        this.selectedCategory = null;
        this.startDate = startDate;
        this.subCategories = subCategories;
        this.boundingBox = boundingBox;
        setExtraParams(extraParams);
    }

    public EventsFilter (Date startDate, GeoPoint location, List<Category> subCategories, String [] extraParams) {
        this.dayType = DayType.TODAY;
        this.selectedCategory = null;
        this.startDate = startDate;
        this.subCategories = subCategories;
        this.location = location;
        setExtraParams(extraParams);
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public DayType getDayType() {
        return this.dayType;
    }

    /**
     * TODAY starts now and TOMORROW starts at this time tomorrow, and both end at the following
     * midnight. ALL keeps the start and ends six months from now. Any other value changes only
     * dayType. Example: TODAY at 15:00 on 31 January builds the end with day 32, which the lenient
     * calendar rolls to 1 February 00:00.
     */
    public void setDayType(DayType dateRange) {
        this.dayType = dateRange;
        Calendar c = GregorianCalendar.getInstance();
        if (dateRange.equals(DayType.TOMORROW)) {
            c.add(Calendar.DAY_OF_MONTH,1);
            startDate = c.getTime();
            endDate = new GregorianCalendar(startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate()+1, 0, 0).getTime();
        } else if (dateRange.equals(DayType.TODAY)) {
            startDate = c.getTime();
            endDate = new GregorianCalendar(startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate()+1, 0, 0).getTime();
        } else if (dateRange.equals(DayType.ALL)) {
            c.add(Calendar.MONTH,6);
            endDate = c.getTime();
        }
    }

    public Category getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(Category category) {
        this.selectedCategory = category;
        // Null leaves an empty list rather than null, so getFilters and getSubCategoryNames return
        // nothing.
        setSubCategories (category != null ? Arrays.asList(category) : new ArrayList<Category>());
    }

    public boolean isLocationFilter() {
        return location != null;
    }

    /**
     * An unset start means the time of this call and is not stored.
     */
    public Date getStartDate() {
        if (startDate == null) {
            Calendar c = GregorianCalendar.getInstance();
            return c.getTime();
        } else {
            return startDate;
        }
    }

    /**
     * Unlike the start, a derived end is stored, so a later setStartDate does not move it.
     */
    public Date getEndDate() {
        if (endDate == null) {
            Date startDate = getStartDate();
            endDate = new GregorianCalendar(startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate()+1, 0, 0).getTime();
        }
        return endDate;
    }

    public BoundingBox getBoundingBox() { return boundingBox; }

    public GeoPoint getLocation() {
        return location;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getNrResults() {
        return nrResults;
    }

    public HashMap<String, String> getExtraParams() {
        return extraParams;
    }

    /**
     * Each entry is "key|value", with the pipe escaped because split takes a regex. "a|b|c" maps a
     * to b. An entry without a pipe or a value maps its key to "", and a later duplicate key
     * overwrites. Entries add to the map and never clear it.
     */
    public void setExtraParams(String[] extraParams) {
        for (String s : extraParams) {
            String[] parts = s.split("\\|");
            this.extraParams.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
    }
}
