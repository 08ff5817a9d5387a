/*
 * A shared, lazily created instance forwards feature numbers from emitUsage to subscribers of
 * getSubject; disposing completes the stream for good.
 */
package com.gallavio.alvelin

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class FeatureUsageObserver : Disposable {

    companion object {
        private val observerLazy = lazy { SingletonHolder.instance }
        fun getInstance(): FeatureUsageObserver {
            return observerLazy.value
        }
    }

    /**
     * Because this is a PublishSubject, late subscribers get no earlier values, and emits after
     * dispose are dropped.
     */
    private val subject: Subject<Int> = PublishSubject.create()

    fun getSubject(): Observable<Int> = subject

    fun emitUsage(feature: Int) {
        subject.onNext(feature)
    }
    
    override fun dispose() {
        subject.onComplete()
    }

    override fun isDisposed(): Boolean = subject.hasComplete()

    private object SingletonHolder {
        val instance = FeatureUsageObserver()
    }
}
