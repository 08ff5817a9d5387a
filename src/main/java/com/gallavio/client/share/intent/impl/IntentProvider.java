/*
 * Asynchronously supplies a share intent, where an empty Optional means nothing can be shared.
 */
package com.gallavio.client.share.intent.impl;

import share.ShareIntent;

import io.reactivex.Single;

import common.Optional;

public interface IntentProvider {
    Single<Optional<ShareIntent>> getIntent();
}
