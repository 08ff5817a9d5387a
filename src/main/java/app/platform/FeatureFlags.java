package app.platform;

/**
 * Boolean switches read through ServiceLocator.getFeatureFlags.
 */
public interface FeatureFlags {
    boolean isEnabledA();
    boolean isEnabledB();
    boolean isEnabledC();
    boolean isEnabledD();
    boolean isEnabledE();
}
