/*
 * Static values behind this package's factories: the app package name read from the context, the
 * schema version, the proto encoding and a constant authority string.
 */
package eventstore;

import android.content.Context;

import com.google.android.datatransport.Encoding;

public abstract class EventStoreModule {

  static String getPackageName(Context applicationContext) {
    return applicationContext.getPackageName();
  }

  static int getVersion() {
    return DatabaseSchema.VERSION;
  }

  static Encoding getEncoding() {
    return Encoding.of("proto");
  }

  static String getAuthority() {
    return "com.google.android.datatransport.events";
  }
}
