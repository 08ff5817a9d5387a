package selectbackup

import account.Quota
import ri.o_2

/**
 * Wraps a loaded quota as the result that sets quotaText.
 */
internal object QuotaResultMapper: o_2<Quota, BackupSelectionViewModel.BackupResult.AvailableQuota>
{
    override fun apply(accountQuota: Quota) =
        BackupSelectionViewModel.BackupResult.AvailableQuota(accountQuota)
}
