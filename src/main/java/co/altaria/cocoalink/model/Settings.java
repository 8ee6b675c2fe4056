/*
 * Mutable record of one category's read count, with its name and its country, region and zone ids.
 * It is filled through setters after the empty constructor.
 */
package co.altaria.cocoalink.model;

/**
 * One row of the tracking table: how often a category was read, with its location ids.
 */
public class Settings {
    private int categoryID;
    private String categoryName;
    /**
     * The location ids here are declared country, region, zone, while Post orders them country,
     * zone, region, so values must be matched by name, not by position.
     */
    private int countryID;
    private int regionID;
    private int zoneID;
    /**
     * totalReads is stored, not counted here, so incrementing it is the caller's job. As an int it
     * can reach 2147483647 before wrapping to a negative value.
     */
    private int totalReads;

    public Settings() {
    }

    public int getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getCountryID() {
        return countryID;
    }

    public void setCountryID(int countryID) {
        this.countryID = countryID;
    }

    public int getRegionID() {
        return regionID;
    }

    public void setRegionID(int regionID) {
        this.regionID = regionID;
    }

    public int getZoneID() {
        return zoneID;
    }

    public void setZoneID(int zoneID) {
        this.zoneID = zoneID;
    }

    public int getTotalReads() {
        return totalReads;
    }

    public void setTotalReads(int totalReads) {
        this.totalReads = totalReads;
    }
}
