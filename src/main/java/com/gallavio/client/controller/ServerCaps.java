/*
 * Decides which client features the connected server supports, based on the server's reported SAPI
 * version and feature list, combined with a per-build customization switch. Each Feature holds a
 * predicate over SystemInformation, built from small combinators (at least, below, in range, any
 * of, always). isSupported runs that predicate and then asks Customization. An unknown server
 * version is reported by throwing UnknownSapiVersionException rather than answering false, and
 * callers must handle it.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.Version;
import io.reactivex.functions.Predicate;

public class ServerCaps {

    /**
     * Every constant's predicate is evaluated lazily by isSupported against the SystemInformation
     * captured in the instance, so the same enum serves any server.
     */
    public enum Feature {
        PASSWORD_VALIDATION_IN_EDIT_PROFILE(sapiVersionAtLeast(Version.parse("20.0.0"))),
        /**
         * Half-open range: the lower bound is inclusive and the upper bound is exclusive, so a
         * server reporting exactly 27.0.0 no longer gets BLOGPOST.
         */
        BLOGPOST(sapiVersionInRange(Version.parse("20.1.1"), Version.parse("27.0.0"))),
        FAMILY_VIA_A2A_INVITATION(sapiVersionAtLeast(Version.parse("20.1.1"))),
        UPLOADED_FIELD_ON_SERVER(sapiVersionAtLeast(Version.parse("21.5"))),
        CLIENT_PROPERTIES_FIELD_ON_SERVER(sapiVersionAtLeast(Version.parse("22.1"))),
        CALL_LOG_PERMISSION(sapiVersionAtLeast(Version.parse("22.1"))),
        PURCHASE_UPON_SIGNUP(anyOf(sapiVersionInRange(Version.parse("20.0.1.12"), Version.parse("21")),
                sapiVersionAtLeast(Version.parse("22.0.0.3")))),
        GET_VALIDATION_STATUS_API(sapiVersionAtLeast(Version.parse("20.0.0"))),
        WEB_PRIVACY_PAGE(sapiVersionAtLeast(Version.parse("22.0.0"))),
        FOLDERS(sapiVersionAtLeast(Version.parse("23.1"))),
        EMAIL_VALIDATION(sapiVersionAtLeast(Version.parse("23.1"))),
        TERMS_ON_API(sapiVersionAtLeast(Version.parse("24.0.0.1"))),
        FOLDERS_SHARE(sapiVersionAtLeast(Version.parse("24.0.0.2"))),
        SHARED_LINKS(sapiVersionAtLeast(Version.parse("24.1"))),
        FOLDER_PERMISSIONS(sapiVersionAtLeast(Version.parse("24.1"))),
        EMAIL_REQUEST_BEFORE_TERMS_AND_CONDITIONS(anyOf(sapiVersionInRange(Version.parse("24.0.0.15"), Version.parse("25")),
                sapiVersionAtLeast(Version.parse("25.0.0.5")))),
        TWIN_DETECTION(sapiVersionAtLeast(Version.parse("26.0.0.2"))),
        TWIN_DETECTION_V2(sapiVersionAtLeast(Version.parse("26.0.0.5"))),
        POTD_PUSH_FROM_SERVER(sapiVersionAtLeast(Version.parse("26.0.0.11"))),
        /**
         * The only constant whose predicate ignores the version, so it never throws
         * UnknownSapiVersionException and depends on customization alone.
         */
        PUZZLE_CARD(alwaysSupported()),
        PROFILE_FIELDS_API(sapiVersionAtLeast(Version.parse("27.0.0.15")));

        private final Predicate<SystemInformation> predicate;

        Feature(Predicate<SystemInformation> predicate) {
            this.predicate = predicate;
        }
    }

    private final SystemInformation systemInformation;

    private final Customization customization;

    /**
     * Instances are obtained only through fromController or fromSystemInformation, which supply
     * the customization.
     */
    private ServerCaps(final SystemInformation systemInformation, final Customization customization) {
        this.systemInformation = systemInformation;
        this.customization = customization;
    }

    public static Predicate<SystemInformation> alwaysSupported() {
        return systemInformation -> returnTrue(systemInformation);
    }

    /**
     * Raw Predicate varargs; the branches are tried in the order given, see anyPasses.
     */
    private static Predicate<SystemInformation> anyOf(final Predicate ... fs) {
        return systemInformation -> anyPasses(fs, systemInformation);
    }

    public static Predicate<SystemInformation> sapiVersionAtLeast(final Version version) {
        return systemInformation -> checkSapiVersionAtLeast(version, systemInformation);
    }

    private static Predicate<SystemInformation> sapiVersionInRange(final Version min, final Version max){
        return systemInformation -> checkSapiVersionInRange(min, max, systemInformation);
    }

    public static Predicate<SystemInformation> hasFeature(final String feature) {
        return systemInformation -> checkFeature(feature, systemInformation);
    }

    public static ServerCaps fromController(final Controller controller) {
        return fromSystemInformation(controller.getSystemInformation());
    }

    /**
     * Customization always comes from the Controller singleton, even when the caller supplies its
     * own SystemInformation.
     */
    public static ServerCaps fromSystemInformation(final SystemInformation systemInformation) {
        return new ServerCaps(systemInformation, Controller.getInstance().getCustomization());
    }

    /**
     * Stops at the first passing predicate. An exception thrown by an earlier predicate, including
     * UnknownSapiVersionException, propagates before later ones are tried.
     */
    private static boolean anyPasses(final Predicate[] fs, final SystemInformation systemInformation) throws Exception {
        for (final Predicate f : fs) {
            if (f.test(systemInformation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws instead of returning false when the version is unknown, so isSupported can tell an
     * unknown version from an unsupported one.
     */
    private static boolean checkSapiVersionAtLeast(final Version min, final SystemInformation systemInformation) throws Exception {
        final String sapiVersion = systemInformation.getSapiVersion();
        if (sapiVersion.equals("SAPI_VERSION_UNKNOWN")) {
            throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
        }
        return (Version.parse(sapiVersion).compareTo(min) >= 0);
    }

    /**
     * Both checks read the version independently; the second is reached only when the first
     * passes.
     */
    private static boolean checkSapiVersionInRange(final Version min, final Version max, final SystemInformation systemInformation) throws Exception {
        return sapiVersionAtLeast(min).test(systemInformation) &&
                sapiVersionBelow(max).test(systemInformation);
    }

    private static boolean checkFeature(final String feature, final SystemInformation systemInformation) throws Exception {
        return systemInformation.getFeatures().contains(feature);
    }

    /**
     * Applies the same unknown-version rule as the predicates, for callers that need the parsed
     * version itself.
     */
    public Version getSapiVersion() throws UnknownSapiVersionException {
        final String sapiVersion = systemInformation.getSapiVersion();
        if (sapiVersion.equals("SAPI_VERSION_UNKNOWN")) {
            throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
        }
        return Version.parse(sapiVersion);
    }

    /**
     * Returns true only when the version predicate passes and customization enables the feature;
     * customization is not consulted if the predicate throws.
     */
    public boolean isSupported(final Feature feature) throws UnknownSapiVersionException {
        boolean resultSapi = false;
        try {
            final boolean resultCustomization = feature.predicate.test(systemInformation);
            final boolean featureEnabled = customization.isFeatureSupported(feature);
            resultSapi = resultCustomization && featureEnabled;
        } catch (final UnknownSapiVersionException e) {
            throw e;
        } catch (final Exception e) {
            // predicate didn't pass
        }
        return  resultSapi;
    }

    /**
     * Strictly below: a server at exactly the given version fails.
     */
    private static boolean checkSapiVersionBelow(final Version version, final SystemInformation systemInformation) throws Exception {
        final String sapiVersion = systemInformation.getSapiVersion();
        if (sapiVersion.equals("SAPI_VERSION_UNKNOWN")) {
            throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
        }
        return (Version.parse(sapiVersion).compareTo(version) < 0);
    }

    private static boolean returnTrue(final SystemInformation systemInformation) throws Exception {
        return true;
    }

    public static Predicate<SystemInformation> sapiVersionBelow(final Version version) {
        return systemInformation -> checkSapiVersionBelow(version, systemInformation);
    }

}
