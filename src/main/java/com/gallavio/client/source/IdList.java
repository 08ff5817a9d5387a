package com.gallavio.client.source;

/**
 * Gives indexed access to a list of Long ids and its count.
 */
public interface IdList {

    public Long getIdAt(int idx);

    public int getCount();
}
