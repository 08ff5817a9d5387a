/*
 * Seven singleton purchase steps; as a sealed class, a when over them can be exhaustive.
 */
package accountsettings.storage

sealed class PurchaseStep {
    object Restore : PurchaseStep()
    object Verify : PurchaseStep()
    object Success : PurchaseStep()
    object Retry : PurchaseStep()
    object Initial : PurchaseStep()
    object Start : PurchaseStep()
    object Pending : PurchaseStep()
}
