package com.altarel.IMP.realtimes;

/**
 * The asset cache finished, but some cloud items could not be fetched: cause is the last error.
 */
public class ACMCloudException extends Exception {

    public ACMCloudException(Throwable cause) {
        super("Some cloud assets could not be fetched", cause);
    }
}
