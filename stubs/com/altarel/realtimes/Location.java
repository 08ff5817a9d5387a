/*
 * Stand-in for the RealTimes SDK's Location (the SDK can't be had): a place given by latitude and
 * longitude, with the names of its city, region, country and place. Distances are in kilometres
 * on a flat approximation of the earth's surface.
 */
package com.altarel.realtimes;

public class Location {

    private static final double KM_PER_DEGREE = 111.32;

    private final Double latitude;
    private final Double longitude;
    private String city;
    private String region;
    private String country;
    private String placename;

    public Location(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean hasCoordinates() {
        return latitude != null && longitude != null;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public static double latitudeDistance(double latitude1, double latitude2) {
        return Math.abs(latitude1 - latitude2) * KM_PER_DEGREE;
    }

    public static double longitudeDistance(double longitude1, double longitude2, double latitude1, double latitude2) {
        double meanLatitude = Math.toRadians((latitude1 + latitude2) / 2);
        return Math.abs(longitude1 - longitude2) * KM_PER_DEGREE * Math.cos(meanLatitude);
    }

    /**
     * True when other lies within km kilometres of this place.
     */
    public boolean isWithin(Location other, double km) {
        if (other == null || !hasCoordinates() || !other.hasCoordinates()) {
            return false;
        }
        double dLat = latitudeDistance(latitude, other.latitude);
        double dLng = longitudeDistance(longitude, other.longitude, latitude, other.latitude);
        return Math.sqrt(dLat * dLat + dLng * dLng) <= km;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPlacename() {
        return placename;
    }

    public void setPlacename(String placename) {
        this.placename = placename;
    }

    @Override
    public String toString() {
        return "Location(" + latitude + ", " + longitude + ", " + placename + ", " + city + ", " + region + ", " + country + ")";
    }
}
