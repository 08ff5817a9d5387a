/*
 * Persists OkHttp cookies for a CookiePersistor-based jar in a private SharedPreferences file, one
 * encrypted entry per cookie. Writing serializes a cookie with SerializableCookie, encrypts the
 * text and stores it under cookieKey; reading walks every entry and reverses those steps.
 * removeAll depends on cookieKey producing the same key as saveAll, so the two must stay in step.
 */
package app.http2

import android.content.Context
import android.content.SharedPreferences
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import com.franmontiel.persistentcookiejar.persistence.SerializableCookie
import com.gallavio.util.Log
import crypto.Crypto
import okhttp3.Cookie

class SharedPrefsCookiePersistor(context: Context) : CookiePersistor {

    private val logTag = "EncryptedCookiePersistor"

    private val preferences: SharedPreferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    private fun cookieKey(cookie: Cookie): String {
        return "${if (cookie.secure()) "https" else "http"}://${cookie.domain()}${cookie.path()}|${cookie.name()}"
    }

    private fun encodeCookie(cookie: Cookie): String {
        return SerializableCookie().encode(cookie)
    }

    private fun decodeCookie(serializedCookie: String): Cookie? {
        return SerializableCookie().decode(serializedCookie)
    }

    private fun decryptValue(value: String) = Crypto.decrypt(value)

    private fun encryptValue(value: String) = Crypto.encrypt(value)

    /**
     * A cookie that fails to encode or encrypt is logged and skipped while the rest are still
     * written; commit writes synchronously.
     */
    override fun saveAll(cookies: MutableCollection<Cookie>) {
        val edit = preferences.edit()
        cookies.forEach {
            try {
                val serializedCookie = encodeCookie(it)
                edit.putString(
                        cookieKey(it),
                        encryptValue(serializedCookie)
                )
            } catch (t: Throwable) {
                Log.error(logTag, { "Error while saving cookies" }, t)
            }
        }
        edit.commit()
    }

    /**
     * An entry that fails to decrypt or decode, or whose decode yields null so that the !! throws,
     * is logged and left out instead of aborting the load. Every stored value is cast to String.
     */
    override fun loadAll(): MutableList<Cookie> {
        val cookies = mutableListOf<Cookie>()
        preferences.all.forEach {
            try {
                val serializedCookie = it.value
                if (serializedCookie != null) {
                    val decryptedCookie = decryptValue(serializedCookie as String)
                    cookies.add(decodeCookie(decryptedCookie)!!)
                }
            } catch (t: Throwable) {
                Log.error(logTag, { "Error while loading cookies" }, t)
            }
        }
        return cookies
    }

    override fun clear() {
        preferences.edit().clear().commit()
    }

    /**
     * Keys are rebuilt from each cookie, so only entries stored under an identical key are
     * removed.
     */
    override fun removeAll(cookies: MutableCollection<Cookie>) {
        val edit = preferences.edit()
        cookies.forEach {
            edit.remove(cookieKey(it))
        }
        edit.commit()
    }

}
