package com.gallavio.dal;

import java.io.Serializable;

/**
 * One row of the device call log, with the columns CallLogRepository reads and writes.
 */
public class CallLogEntry implements Serializable {
    public String number;
    public long date;
    public long duration;
    public int type;
    public int newEntry;
}
