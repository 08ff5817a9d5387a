/*
 * Stand-in for the RealTimes SDK's LocationCell (the SDK can't be had): the places that fall into
 * one cell of a grid of CELL_DEGREES by CELL_DEGREES (about 11 km at the equator).
 */
package com.altarel.realtimes;

import java.util.ArrayList;

public class LocationCell {

    static final double CELL_DEGREES = 0.1;

    private final long row;
    private final long column;
    private final ArrayList<Location> locations = new ArrayList<>();

    public LocationCell(Location location) {
        row = rowOf(location);
        column = columnOf(location);
        locations.add(location);
    }

    /** A place without coordinates gets a cell of its own (Long.MIN_VALUE). */
    private static long rowOf(Location location) {
        return location.hasCoordinates() ? (long) Math.floor(location.getLatitude() / CELL_DEGREES) : Long.MIN_VALUE;
    }

    private static long columnOf(Location location) {
        return location.hasCoordinates() ? (long) Math.floor(location.getLongitude() / CELL_DEGREES) : Long.MIN_VALUE;
    }

    public boolean belongsTo(Location location) {
        return location.hasCoordinates() && rowOf(location) == row && columnOf(location) == column;
    }

    public void add(Location location) {
        locations.add(location);
    }

    /**
     * The cell the next place of the same cell goes to: this one.
     */
    public LocationCell nextCell() {
        return this;
    }

    public int size() {
        return locations.size();
    }

    public ArrayList<Location> getLocations() {
        return locations;
    }

    /**
     * A new place at the mean latitude and longitude of the cell's places that have coordinates
     * (a place without coordinates when none has).
     */
    public Location getCenter() {
        double latitude = 0;
        double longitude = 0;
        int count = 0;
        for (Location location : locations) {
            if (location.hasCoordinates()) {
                latitude += location.getLatitude();
                longitude += location.getLongitude();
                count++;
            }
        }
        return count == 0 ? new Location(null, null) : new Location(latitude / count, longitude / count);
    }
}
