package com.gallavio.contacts.storage;

/**
 * Implementations may hold resources, such as a cursor, until close is called, even after every
 * row has been read.
 */
public interface RowEnumeration {

    /**
     * Releases the resources. Must be called after the enumeration is used.
     */
    public void close();

    /**
     * @return true if there are more elements to scan, false otherwise.
     */
    public boolean hasMoreElements();
   
    /**
     * @return next element in the enumeration.
     */
    public ContactRow nextElement();
}
