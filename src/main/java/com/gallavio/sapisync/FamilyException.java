package com.gallavio.sapisync;

/**
 * An error the server reports for a family call (remove a member, accept an invite), with the
 * server's code and message.
 */
public class FamilyException extends SapiException {

    public FamilyException(String code, String message) {
        super(code, message);
    }
}
