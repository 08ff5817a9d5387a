/*
 * Screen view that shows plans with item details and can close.
 */
package app.screen;

import account.ItemDetails;

import com.gallavio.subscription.model.Plan;

import java.util.Vector;

public interface PlansView extends ScreenView{
    void close();

    void showPlans(Vector<Plan> plans, ItemDetails itemDetails, boolean cancel);
}
