package fensatix

import android.os.Handler
import android.os.Looper
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import java.util.Collections
import java.util.WeakHashMap

object FensaTix {
  private var enabledFlag = false

  // Weak set, so tracking an object does not keep it alive
  private val crashedObjects: MutableSet<Any> =
      Collections.newSetFromMap(WeakHashMap())

  @JvmStatic
  fun enable() {
    enabledFlag = true
  }

  @JvmStatic
  fun onCrash(e: Throwable?, o: Any) {
    // Until enable() is called, crashes are neither recorded nor logged.
    if (!enabledFlag) {
      return
    }
    // Recorded before logging, so isCrashed(o) is true even when logging is skipped.
    crashedObjects.add(o)
    if (FacebookSdk.getAutoLogAppEventsEnabled()) {
      ExceptionAnalyzer.execute(e)
      InstrumentData.Builder.build(e, InstrumentData.Type.CrashShield).save()
    }
    crashOnMainThread(e)
  }

  @JvmStatic
  fun isCrashed(o: Any): Boolean {
    // True only for objects passed to onCrash after enable() that are still reachable.
    return crashedObjects.contains(o)
  }

  @JvmStatic
  fun crashOnMainThread(e: Throwable?) {
    // Rethrows on the main thread only when shouldCrash() allows it, which it currently never does
    if (shouldCrash()) {
      Handler(Looper.getMainLooper())
          .post(
              Runnable {
                // Wrapping allows a null or checked Throwable to be thrown from the Runnable.
                throw RuntimeException(e)
              })
    }
  }

  @JvmStatic
  fun shouldCrash(): Boolean {
    return false
  }
}
