/*
 * Decides whether the montages feature is active for the connected server. When the SAPI version
 * is at least 20, or unknown, the status comes from the PremiumFeatureHookStatusProvider. On older
 * servers it is computed once from the server capabilities and emitted as a single value.
 * isMontagesActive reduces that status to a boolean.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.LogUtils;
import com.gallavio.util.Version;

import io.reactivex.Observable;

public class MontagesFeatureChecker {
    private final PremiumFeatureHookStatusProvider hook;


    public MontagesFeatureChecker(PremiumFeatureHookStatusProvider hook) {
        this.hook = hook;
    }

    private boolean isVersionAtLeast20() {
        String sapi = Controller.getInstance().getSystemInformation().getSapiVersion();
        // The literal SAPI_VERSION_UNKNOWN counts as new enough, which sends the check to the hook
        // provider.
        if ("SAPI_VERSION_UNKNOWN".equals(sapi)) {
            return true;
        }
        return Version.parse(sapi).compareTo(Version.parse("20")) >= 0;
    }

    private static Boolean isFeatureActive(PremiumFeatureHookStatus status) throws Exception {
        return status == PremiumFeatureHookStatus.FeatureActive;
    }


    public Observable<PremiumFeatureHookStatus> getMontagesStatus() {
        if (isVersionAtLeast20()) {
            return hook.getFeatureHookStatus(UserFeature.MONTAGES);
        } else {
            boolean cachedStatus = false;
            SystemInformation info = Controller.getInstance().getSystemInformation();
            try {
                // Active if the server lists the montages feature, or if its version passes either
                // pair of ServerCaps range checks around 19.0.0 and 19.5.0. Each pair requires
                // both its lower and its upper check to hold.
                cachedStatus = ServerCaps.hasFeature(UserFeature.MONTAGES.getFeatureName()).test(info) ||
                        (ServerCaps.sapiVersionAtLeast(Version.parse("19.0.0")).test(info) &&
                                ServerCaps.sapiVersionBelow(Version.parse("19.0.0.7")).test(info)) ||
                        (ServerCaps.sapiVersionAtLeast(Version.parse("19.5.0")).test(info) &&
                                ServerCaps.sapiVersionBelow(Version.parse("19.5.1.2")).test(info));
            } catch (Exception e) {
                // Any exception leaves cachedStatus false, so the stream emits FeatureNotSupported
                // rather than an error.
                LogUtils.error("MontagesFeatureCompat", MontagesFeatureChecker::describeCapsError, e);
            }
            return Observable.just(cachedStatus ? PremiumFeatureHookStatus.FeatureActive : PremiumFeatureHookStatus.FeatureNotSupported);
        }
    }

    /**
     * @return Observable with boolean value indicating whether the feature is active
     */
    public Observable<Boolean> isMontagesActive() {
        // Only FeatureActive maps to true; every other status maps to false.
        return getMontagesStatus().map(MontagesFeatureChecker::isFeatureActive);
    }

    private static String describeCapsError() {
        return "error checking server caps";
    }
}
