package com.gallavio.client.controller;

/**
 * A mark that a dialog title can carry. Callers pass null when the title has none.
 */
public class Watermark {
}
