package app.promo.ui;

/**
 * Where a promotion comes from; AppFactory.createPromoPresenter hands one to the presenter.
 */
public interface PromoSource {
}
