/*
 * Stand-in for the RealTimes SDK's AlertPresenter as story creation uses it (the SDK can't be
 * had): the whole hours between two dates, Integer.MAX_VALUE when either is missing.
 */
package com.altarel.realtimes;

import java.util.Date;

public class AlertPresenter {

    private final Date first;
    private final Date second;

    public AlertPresenter(Date first, Date second) {
        this.first = first;
        this.second = second;
    }

    public int getHoursBetween() {
        if (first == null || second == null) {
            return Integer.MAX_VALUE;
        }
        return (int) (Math.abs(second.getTime() - first.getTime()) / 3600000L);
    }
}
