package app.screen;

/**
 * Returns, as its activity result, whether the service import was activated; invalidateMenu is a
 * separate call.
 */
public interface OptionsView extends ScreenView {

    void setImportActivatedResult(boolean activated);

    void invalidateMenu();
}
