/*
 * Broadcasts each exception passed to handle() to subscribers of httpErrors(); a subscriber sees
 * only errors emitted after it subscribes.
 */
package com.gallavio.client.controller

import com.gallavio.sapi.exceptions.HttpErrorException
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class HttpErrorNotifier : HttpErrorHandler {

    private val subject : Subject<HttpErrorException> =
        PublishSubject.create<HttpErrorException>().toSerialized()

    override fun httpErrors(): Observable<HttpErrorException> {
        // Each subscriber gets consecutive equal exceptions only once.
        return subject.distinctUntilChanged()
    }

    override fun handle(ex: HttpErrorException) {
        subject.onNext(ex)
    }
}
