/*
 * Screen view whose only added call is refresh.
 */
package app.screen;

public interface RefreshView extends ScreenView{
    void refresh();
}
