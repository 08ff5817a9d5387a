package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The locations of the items of a group. Names are counted at four levels, each giving its two
 * most frequent names (getFirst() the first, getSecond() the second): getPlaceNames() the place
 * names, getCities() the cities, getRegions() the regions and getCountries() the countries.
 */
public class Locations {

    /** The two most frequent names of one level. */
    public static class Names {
        private final String first;
        private final String second;

        Names(String first, String second) {
            this.first = first;
            this.second = second;
        }

        public String getFirst() {
            return first;
        }

        public String getSecond() {
            return second;
        }
    }

    private final List<Location> locations = new ArrayList<>();

    public void add(Location location) {
        locations.add(location);
    }

    public int size() {
        return locations.size();
    }

    /** The nearest location with coordinates within km of the given one, or null. */
    public Location findNearby(Location location, double km) {
        Location nearest = null;
        double best = km;
        for (Location l : locations) {
            if (l.hasCoordinates()) {
                double d = l.distanceKm(location);
                if (d <= best) {
                    best = d;
                    nearest = l;
                }
            }
        }
        return nearest;
    }

    public boolean hasCoordinates() {
        for (Location location : locations) {
            if (location.hasCoordinates()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPlaceNames() {
        for (Location location : locations) {
            if (location.getName() != null) {
                return true;
            }
        }
        return false;
    }

    /** Distance in km from the nearest location with coordinates to the given one. */
    public double distanceTo(Location location) {
        double nearest = Double.NaN;
        for (Location l : locations) {
            if (l.hasCoordinates()) {
                double d = l.distanceKm(location);
                if (Double.isNaN(nearest) || d < nearest) {
                    nearest = d;
                }
            }
        }
        return nearest;
    }

    public boolean isWithin(MediaItem item, double km) {
        return distanceTo(item.getLocation()) <= km;
    }

    public boolean containsPlaceName(String name) {
        for (Location location : locations) {
            if (name.equals(location.getName())) {
                return true;
            }
        }
        return false;
    }

    public Names getPlaceNames() {
        return top(0);
    }

    public Names getCities() {
        return top(1);
    }

    public Names getRegions() {
        return top(2);
    }

    public Names getCountries() {
        return top(3);
    }

    /**
     * For the locations in the given country: their most frequent region (parent) or city.
     */
    public String getTopNameIn(String country, boolean parent) {
        return top(parent ? 2 : 1, country).getFirst();
    }

    private Names top(int level) {
        return top(level, null);
    }

    private Names top(int level, String country) {
        Map<String, Integer> counts = new HashMap<>();
        List<String> order = new ArrayList<>();
        for (Location location : locations) {
            if (country != null && !country.equals(location.getCountry())) {
                continue;
            }
            String name = level == 0 ? location.getName() : level == 1 ? location.getCity()
                    : level == 2 ? location.getRegion() : location.getCountry();
            if (name != null) {
                Integer count = counts.get(name);
                if (count == null) {
                    order.add(name);
                }
                counts.put(name, count == null ? 1 : count + 1);
            }
        }
        String first = null;
        String second = null;
        for (String name : order) {
            if (first == null || counts.get(name) > counts.get(first)) {
                second = first;
                first = name;
            } else if (second == null || counts.get(name) > counts.get(second)) {
                second = name;
            }
        }
        return new Names(first, second);
    }
}
