package com.gallavio.client.engine;

import java.io.Serializable;

/**
 * An inclusive range of item creation dates, in milliseconds, used to filter a source view.
 */
public class DateRange implements Serializable {

    private final long startDate;
    private final long endDate;

    public DateRange(long startDate, long endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }
}
