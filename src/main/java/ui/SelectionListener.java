/*
 * Receives one callback when selected and another when deselected.
 */
package ui;

public interface SelectionListener {
    void onSelect();

    void onDeselect();
}
