/*
 * A screen that can be shown or hidden and that reports its activity view.
 */
package ui;

public interface ScreenView {
    void show();
    void hide();
    ActivityView getActivityView();
}
