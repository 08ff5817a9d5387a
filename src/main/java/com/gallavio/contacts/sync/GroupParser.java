/*
 * Logs a debug message when level 3 is loggable, then rejects every group payload by throwing
 * ParseException.
 */
package com.gallavio.contacts.sync;

import com.gallavio.common.pim.vcard.ParseException;
import com.gallavio.util.LogUtils;

public class GroupParser {

    public void parseGroup(byte[] raw) throws ParseException {
        if (LogUtils.isLoggable(3)) {
            LogUtils.debug("Group", "Parsing group");
        }
        throw new ParseException("Not implemented");
    }
}
