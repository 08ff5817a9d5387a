/*
 * Stand-in for the RealTimes SDK's LocationCellMap (the SDK can't be had): the grid cells that
 * places were put in.
 */
package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.List;

public class LocationCellMap {

    private final List<LocationCell> cells = new ArrayList<>();

    public LocationCell findCell(Location location) {
        for (LocationCell cell : cells) {
            if (cell.belongsTo(location)) {
                return cell;
            }
        }
        return null;
    }

    public void addCell(LocationCell cell) {
        cells.add(cell);
    }

    public int size() {
        return cells.size();
    }

    /**
     * The cell with the most places (the first of equals), or null when there is none.
     */
    public LocationCell largestCell() {
        LocationCell largest = null;
        for (LocationCell cell : cells) {
            if (largest == null || cell.size() > largest.size()) {
                largest = cell;
            }
        }
        return largest;
    }
}
