package com.gallavio.common.pim.vcard;

/**
 * Thrown when PIM data (a vCard or a contact group) cannot be parsed.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
