package app.store

import com.gallavio.json.JsonParser
import com.gallavio.json.JsonParserImpl
import java.util.Objects as AssertUtils
import com.gallavio.util.NullableUtils as OptionalUtils
import com.gallavio.util.Pair
import com.gallavio.util.StringUtils
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.Serializable
import java.util.concurrent.Callable
import common.Optional

/**
 * A Key Value Store for generic value types that can be serialized to json.
 */
abstract class Store {
    private val jsonParser: JsonParser = JsonParserImpl.createDefault()
    /**
     * PublishSubject keeps no past values, so observe() has to read the current value from storage
     * first.
     */
    private val subject: PublishSubject<Pair<String, Any>> = PublishSubject.create()

    /**
     * Asynchronously get the value of `key`.
     */
    fun <T : Serializable> getAsync(key: String, clazz: Class<T>): Maybe<T> {
        return Maybe.fromCallable(Callable {
            // A null result makes the Maybe complete empty instead of emitting.
            OptionalUtils.orNull(getOptional(key, clazz))
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Get the value of `key`, or return `defaultValue` if none available.
     */
    fun <T : Serializable> getOrDefault(key: String, clazz: Class<T>, defaultValue: T): T {
        // A null default is rejected here rather than returned later from orElse.
        AssertUtils.requireNonNull(defaultValue, "Store.get method called with null defaultValue")
        return getOptional(key, clazz).orElse(defaultValue)
    }

    /**
     * Observe the value of `key`, with an initial `defaultValue`.
     */
    fun <T : Serializable> observe(key: String, clazz: Class<T>, defaultValue: T): Observable<T> {
        // getInitialValue() completes immediately, so need to concat the observer subject
        return getInitialValue(key, clazz, defaultValue)
            .concatWith(observeKey(key)).
            distinctUntilChanged()
    }

    /**
     * Get the optional value of `key`.
     */
    fun <T : Serializable> getOptional(key: String, clazz: Class<T>): Optional<T> {
        val raw = getRaw(key)
        // A null or empty raw value counts as absent and is never parsed.
        if (StringUtils.isNotNullNorEmpty(raw)) {
            // JSON that parses to null also gives an empty Optional.
            val fromJson: T? = jsonParser.fromJson(raw.toString(), clazz)
            return if (fromJson == null) Optional.empty() else Optional.of(fromJson)
        }
        return Optional.empty()
    }

    /**
     * Put the value of `key` and notify all the observers for this key.
     */
    fun <T : Serializable> put(key: String, value: T) {
        // When serialization gives null, nothing is stored and observers are not notified.
        jsonParser.toJson(value)?.let {
            putRaw(key, it)
            // Observers get the object that was passed in, not a copy read back from storage.
            subject.onNext(Pair(key, value))
        }
    }

    abstract fun clear()

    protected abstract fun getRaw(key: String): String?

    protected abstract fun putRaw(key: String, value: String)

    /**
     * An empty read becomes defaultValue, so observe() always emits once before any update.
     */
    private fun <T : Serializable> getInitialValue(key: String, clazz: Class<T>, defaultValue: T): Observable<T> =
        getAsync(key, clazz).toSingle(defaultValue).toObservable()

    private fun <T : Serializable> observeKey(key: String): Observable<T> =
        subject.filter(KeyMatcher(key)).map(ValueExtractor<T>())

    private class KeyMatcher(private val key: String) : Predicate<Pair<String, Any>> {
        override fun test(pair: Pair<String, Any>): Boolean {
            return pair.first == key
        }
    }

    private class ValueExtractor<T : Any> : Function<Pair<String, Any>, T> {
        /**
         * The cast is unchecked, so observers must use the same type that put stored under this
         * key.
         */
        override fun apply(pair: Pair<String, Any>): T = pair.second as T
    }

}
