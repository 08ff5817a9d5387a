package app.maintenance;

/**
 * Brings one feature's stored data up to the current version.
 */
public interface FeatureUpgrader {

    /** @return whether the upgrade succeeded */
    boolean upgrade();
}
