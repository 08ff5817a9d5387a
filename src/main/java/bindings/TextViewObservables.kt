/*
 * Wraps a SearchView's query listener as an RxBinding InitialValueObservable: subscribers get the
 * current query first, then each changed text, and disposing removes the listener.
 */
package bindings

import androidx.appcompat.widget.SearchView
import com.jakewharton.rxbinding2.InitialValueObservable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable

/**
 * Observables of text that a view holds.
 */
object TextViewObservables {

    /**
     * The query text of [view]: its current text on subscription, then the text after each change.
     */
    @JvmStatic
    fun textChanges(view: SearchView): InitialValueObservable<CharSequence> =
        object : InitialValueObservable<CharSequence>() {
            override fun getInitialValue(): CharSequence = view.query

            override fun subscribeListener(observer: Observer<in CharSequence>) {
                // One object is both the query listener and the Disposable handed to the observer,
                // so disposing it runs onDispose on the main thread.
                val listener = object : MainThreadDisposable(), SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(newText: String): Boolean {
                        if (!isDisposed) observer.onNext(newText)
                        return true
                    }

                    // Returning false leaves submit handling to the SearchView's default
                    // behaviour.
                    override fun onQueryTextSubmit(query: String): Boolean = false

                    override fun onDispose() {
                        view.setOnQueryTextListener(null)
                    }
                }
                // The observer gets its Disposable before the listener is attached, so it can
                // dispose before any change arrives.
                observer.onSubscribe(listener)
                view.setOnQueryTextListener(listener)
            }
        }
}
