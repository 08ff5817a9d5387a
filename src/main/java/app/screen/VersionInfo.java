/*
 * Stores a suggested version, either a ScreenKey or a String, and an optional supplier set by
 * chaining. It compares a platform value to the stored version with equals.
 */
package app.screen;

/**
 * Holds a suggested version and matches it against a platform value.
 *
 */
public class VersionInfo {

    private Object suggestedVersion = null;

    private Object neaterVersion = null;

    private VersionSupplier certificate = null;

    public VersionInfo(ScreenKey suggestedVersion){
        this.suggestedVersion = suggestedVersion;
    }

    public VersionSupplier getCertificate() {
        return certificate;
    }

    public Object getSuggestedVersion() {
        return suggestedVersion;
    }

    /**
     * Comparison uses the stored object's equals: with a ScreenKey stored, ScreenKey("1") matches
     * ScreenKey("1") but not the plain "1".
     */
    public boolean matchesVersion(Object platformValue){

        if(suggestedVersion != null){
            if (suggestedVersion.equals(platformValue)) return true;
        }
        if(neaterVersion != null){
            if (neaterVersion.equals(platformValue)) return true;
        }

        return false;
    }

    /**
     * Returns this, so the call can be chained after the constructor.
     */
    public VersionInfo setCertificateSupplier(VersionSupplier certificate){
        this.certificate = certificate;
        return this;
    }

    @Override
    public String toString() {
        return "suggestedversion: " + suggestedVersion + " neaterversion: " + neaterVersion;
    }

    public interface VersionSupplier {
        Object get();
    }

    public VersionInfo(String suggestedVersion){
        this.suggestedVersion = suggestedVersion;
    }
}
