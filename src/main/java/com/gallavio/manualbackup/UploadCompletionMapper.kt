/*
 * Maps the Unit returned by the upload call to an empty stream, so a finished upload emits no
 * result to the view model.
 */
package com.gallavio.manualbackup

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object UploadCompletionMapper : Function<Unit, ObservableSource<out ManualBackupViewModel.Result>> {
    override fun apply(it: Unit): ObservableSource<out ManualBackupViewModel.Result> =
            Observable.empty()
}
