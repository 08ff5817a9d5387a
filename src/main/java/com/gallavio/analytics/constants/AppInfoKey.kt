/*
 * Lists the keys for app and device information, each tied to an Int from ResourceIds through
 * resId; callers pick a key by constant and read resId to get its Int.
 */
package com.gallavio.analytics.constants

import app.analytics.ResourceIds

enum class AppInfoKey(val resId: Int) {
    BANDWIDTH_SAVER_STATUS(ResourceIds.bandwidthSaverStatus),
    ACCOUNT_TOTAL_QUOTA(ResourceIds.accountTotalQuota),
    ACCOUNT_USED_QUOTA(ResourceIds.accountUsedQuota),
    ACCOUNT_USED_PERCENTAGE(ResourceIds.accountUsedPercentage),
    CREDENTIALS_ENCRYPTION_ISSUE(ResourceIds.credentialsEncryptionIssue),
    CREDENTIALS_DECRYPTION_ISSUE(ResourceIds.credentialsDecryptionIssue),
    /**
     * SUBSCRIBERID and COUNTRID keep their spelling as written; renaming them would change name()
     * and valueOf() but not resId.
     */
    SUBSCRIBERID(ResourceIds.subscriberId),
    COUNTRID(ResourceIds.countryId),
    BACKGROUND_REFRESH(ResourceIds.backgroundRefresh),
    USER_DEVICE(ResourceIds.userDevice),
    PHONE_NUMBER(ResourceIds.phoneNumber),
    TV_USER(ResourceIds.tvUser),
    ROOTED_DEVICE(ResourceIds.rootedDevice)
}
