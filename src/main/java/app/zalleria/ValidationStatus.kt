/*
 * Describes a status as an enabled flag plus an integer limit.
 */
package app.zalleria

interface ValidationStatus {
    val isEnabled: Boolean
    val limit: Int
}
