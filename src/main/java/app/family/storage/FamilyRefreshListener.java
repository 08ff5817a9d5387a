/*
 * Extends ActivityView with one no-argument callback, onFamilyRefreshed, for implementers.
 */
package app.family.storage;

import ui.ActivityView;

public interface FamilyRefreshListener extends ActivityView {

    void onFamilyRefreshed();
}
