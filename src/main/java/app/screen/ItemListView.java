/*
 * Screen view that shows a list of external services.
 */
package app.screen;

import services.ExternalService;

import java.util.Vector;

public interface ItemListView extends ScreenView{
    void showItems(Vector<ExternalService> services);
}
