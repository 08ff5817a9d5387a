/*
 * Lets a view handle a back press and report the outcome as a boolean.
 */
package ui;

public interface BackPressListener {
    boolean onBackPressed();
}
