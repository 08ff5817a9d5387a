/*
 * Exposes a single read-only title string for implementers to supply.
 */
package app.titles

interface TitleProvider {
    val title: String
}
