/*
 * Callback that receives the floating action button that was clicked.
 */
package fab

import uk.co.markormesher.android_fab.FloatingActionButton

interface FabListener {
    fun onFabClicked(fab: FloatingActionButton)
}
