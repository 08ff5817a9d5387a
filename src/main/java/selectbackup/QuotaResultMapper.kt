/*
 * Turns a loaded Quota into the AvailableQuota result; it is the map step after the quota Single.
 */
package selectbackup

import account.Quota
import io.reactivex.functions.Function

internal object QuotaResultMapper: Function<Quota, BackupSelectionViewModel.BackupResult.AvailableQuota>
{
    override fun apply(accountQuota: Quota) =
        BackupSelectionViewModel.BackupResult.AvailableQuota(accountQuota)
}
