package ui;

/**
 * A main screen fragment that is shown together with the main screen's tab layout
 * (AndroidMainScreenController hides the tabs for every other fragment).
 */
public interface NoTabsScreen {
}
