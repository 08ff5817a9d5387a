package com.altarel.IMP.medialibrary;

/**
 * Where a media item was taken: its coordinates and place names (name, city, region, country),
 * read from the item.
 */
public class Location implements java.io.Serializable {

    private final double latitude;
    private final double longitude;
    private final boolean hasCoordinates;
    private final String name;
    private final String city;
    private final String region;
    private final String country;

    public Location(MediaItem item) {
        this.hasCoordinates = item.hasGeoLocation();
        this.latitude = item.getLatitude();
        this.longitude = item.getLongitude();
        this.name = item.getLocationName();
        this.city = item.getLocationCity();
        this.region = item.getLocationRegion();
        this.country = item.getLocationCountry();
    }

    public boolean hasCoordinates() {
        return hasCoordinates;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    /** The event's mid-trip name: its city. */
    public String getMidTripName() {
        return city;
    }

    /** The event's trip name: its country. */
    public String getTripName() {
        return country;
    }

    /** Great-circle distance in km to the other location's coordinates. */
    public double distanceKm(Location other) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
