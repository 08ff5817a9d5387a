/*
 * Wraps a supplier lambda in a ViewModelProvider.Factory so view models that need constructor
 * arguments can still be created by a ViewModelProvider.
 */
package app.mvi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactories {
    companion object {
        fun <T : ViewModel?> create(supplier: () -> T): ViewModelProvider.Factory {
            return ProviderFactory(supplier)
        }

        private class ProviderFactory<T : ViewModel?>(private val supplier: () -> T) :
            ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <M : ViewModel> create(modelClass: Class<M>): M {
                // The requested modelClass is never consulted; each call invokes the supplier
                // again and returns its result cast to M.
                return supplier() as M
            }
        }
    }
}
