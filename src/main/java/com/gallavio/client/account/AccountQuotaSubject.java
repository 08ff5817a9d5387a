package com.gallavio.client.account;

import io.reactivex.Observable;

import account.Quota;

/**
 * Holder for the account quota.
 * Use a subject to give the opportunity to external
 * client to mantain an up-to-date version of quota object without polling
 * into a event-driven schema.
 */
public class AccountQuotaSubject {
    /**
     * Held by the one eager instance, so every caller shares the same stream.
     */
    final io.reactivex.subjects.BehaviorSubject<Quota> subject = io.reactivex.subjects.BehaviorSubject.create();
    static final AccountQuotaSubject instance = new AccountQuotaSubject();

    private AccountQuotaSubject() {};

    public static synchronized AccountQuotaSubject getInstance() {
        return instance;
    }

    /**
     * Unlimited quotas map to Long.MAX_VALUE. Otherwise the result is quota minus used, for
     * example 1000 - 250 = 750.
     */
    private static Long computeFreeSpace(Quota quota) throws Exception {
        if (quota.isUnlimited()) {
            return Long.MAX_VALUE;
        } else {
            return (quota.getQuota() - quota.getUsed());
        }
    }

    public Observable<Quota> asObservable() {
        return subject;
    }

    public Observable<Long> observeFreeSpace() {
        return asObservable().map(quota -> computeFreeSpace(quota));
    }

    /**
     * @param quota the current quota to publish
     */
    public void publish(Quota quota) {
        subject.onNext(quota);
    }
}
