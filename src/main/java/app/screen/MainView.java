/*
 * Main screen view of both ScreenView types: tabs, side menu, title and refresh.
 */
package app.screen;

public interface MainView extends ScreenView, ui.ScreenView {
    void runWhenDrawerSettled(Runnable runnable);

    void closeSideMenu();

    int getCurrentTab();

    void selectTab(int tab);

    void close();

    void refreshMain();

    void setMainTitle(String appName);
}
