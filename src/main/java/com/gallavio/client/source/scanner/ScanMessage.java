/*
 * Bus message that carries an item count and an AbstractSource; both are set once in the
 * constructor and only read afterwards.
 */
package com.gallavio.client.source.scanner;

import com.gallavio.client.source.AbstractSource;
import com.gallavio.util.bus.BusMessage;

public class ScanMessage extends BusMessage {

    private int count;
    private AbstractSource result;

    public ScanMessage(int i, AbstractSource source) {
        count = i;
        result = source;
    }

    public int getCount() {
        return count;
    }

    public AbstractSource getResult() {
        return result;
    }
}
