package email

import com.gallavio.profile.model.Email
import io.reactivex.Observable
import io.reactivex.Maybe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import com.jakewharton.rxrelay2.PublishRelay

class EmailRepository private constructor(
        private val emailClient: profile.repository.EmailRepository,
        private val emailStore: EmailStore) : EmailClient {
    companion object {
        private var INSTANCE: EmailRepository? = null

        @JvmStatic
        fun getOrCreate(userEmailClient: profile.repository.EmailRepository, userEmailStore: EmailStore) =
                synchronized(this) {
                    // Later calls return the first instance and ignore the clients passed in.
                    INSTANCE ?: EmailRepository(userEmailClient, userEmailStore).also { INSTANCE = it }
                }
    }

    private val refreshSubject = PublishSubject.create<Unit>()
    private val emailsRelay = PublishRelay.create<List<Email>>()
    private val disposables = CompositeDisposable()

    init {
        // Propagate data received from the network to the local store
        disposables.add(emailsRelay.subscribe {
            // Runs for every list the relay publishes, so later local reads return the last
            // fetched list.
            emailStore.saveEmails(it)
        })
        // Refresh data from the network on request
        disposables.add(refreshSubject
                .observeOn(Schedulers.io())
                .flatMapMaybe {
                    fetchRemoteEmails().onErrorComplete()
                }
                .subscribe {
                    emailsRelay.accept(it)
                })
    }

    private fun getLocalEmails(): List<Email> = emailStore.get()

    private fun fetchRemoteEmails(): Maybe<List<Email>> = emailClient.getEmails2()

    private fun notifyRemoteUpdate() {
        // The fetched list arrives through emailsRelay, never as a return value here.
        refreshSubject.onNext(Unit)
    }

    override fun saveEmail(address: String) = emailClient.saveEmail(address)
            .doOnSuccess {
                // Requests a refresh so relay observers receive the list including this change.
                notifyRemoteUpdate()
            }

    override fun getCachedEmails() =
            Observable.just(getLocalEmails())
                    // The refresh is asked once the relay is listened to, so that a quick answer
                    // can't pass before and leave this waiting for a list that never comes.
                    .concatWith(emailsRelay.firstElement().doOnSubscribe {
                        notifyRemoteUpdate()
                    })

    override fun observeEmails(): Observable<List<Email>> {
        // Send the emails from the local store first
        // and then emit whatever the relay publishes
        return Observable.just(getLocalEmails())
                .doOnNext {
                    notifyRemoteUpdate()
                }
                .concatWith(emailsRelay)
    }

    override fun confirmEmail(token: String) =
            emailClient.confirmEmail(token)
                    .doOnSuccess {
                        notifyRemoteUpdate()
                    }

    override fun sendValidationEmail() =
            emailClient.sendValidationEmail()
                    .doOnSuccess {
                        notifyRemoteUpdate()
                    }
}
