package text;

import io.reactivex.Single;

import common.Optional;

/**
 * Supplies a text, such as a link to share, when subscribed; empty when there is none.
 */
public interface TextSource {
    Single<Optional<String>> get();
}
