package com.gallavio.transfer.upload;

/**
 * Thrown when an item is larger than the biggest upload the server accepts.
 */
public class ItemIsOversizeException extends Exception {
}
