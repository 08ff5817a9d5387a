/*
 * Builds the gRPC pieces for calls to the serving service. provideHeaders gathers the app's API
 * key, its package name and, when it can be computed, a SHA-1 hash of the app's signing
 * certificate. provideStub wraps a channel so those headers go out with every call made through
 * the returned stub.
 */
package firebase.module;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import serving.ServingGrpc;

public class ChannelModule {
   private final com.google.firebase.FirebaseApp firebaseApp;

   public ChannelModule(com.google.firebase.FirebaseApp firebaseApp) {
      this.firebaseApp = firebaseApp;
   }

   public static String getSignatureHash(PackageManager packageManager, String packageName) {
      PackageInfo packageInfo;
      label34: {
         try {
            // Returns null when the package is unknown or has no readable first signature; only
            // the first signature is ever hashed.
            packageInfo = packageManager.getPackageInfo(packageName, 64);
            if (packageInfo != null) {
               Signature[] signatures = packageInfo.signatures;
               if (signatures != null && signatures.length != 0 && signatures[0] != null) {
                  break label34;
               }
            }

            return null;
         } catch (PackageManager.NameNotFoundException e) {
            return null;
         }
      }

      return hashSignature(packageInfo.signatures[0]);
   }

   private static String hashSignature(Signature signature) {
      byte[] signatureBytes = signature.toByteArray();

      String hash;
      try {
         byte[] digest = MessageDigest.getInstance("SHA1").digest(signatureBytes);
         // The 20-byte SHA-1 digest becomes 40 upper-case hex characters.
         hash = BaseEncoding.base16().upperCase().encode(digest);
      } catch (NoSuchAlgorithmException e) {
         // A missing SHA1 algorithm yields null, which provideHeaders treats like a missing
         // signature.
         return null;
      }

      return hash;
   }

   public io.grpc.Metadata provideHeaders() {
      io.grpc.Metadata.AsciiMarshaller<String> marshaller = io.grpc.Metadata.ASCII_STRING_MARSHALLER;
      io.grpc.Metadata.Key<String> apiKeyHeader = io.grpc.Metadata.Key.of("X-Goog-Api-Key", marshaller);
      io.grpc.Metadata.Key<String> packageHeader = io.grpc.Metadata.Key.of("X-Android-Package", marshaller);
      io.grpc.Metadata.Key<String> certHeader = io.grpc.Metadata.Key.of("X-Android-Cert", marshaller);
      io.grpc.Metadata headers = new io.grpc.Metadata();
      String packageName = this.firebaseApp.getApplicationContext().getPackageName();
      headers.put(apiKeyHeader, this.firebaseApp.getOptions().getApiKey());
      headers.put(packageHeader, packageName);
      String signatureHash = getSignatureHash(this.firebaseApp.getApplicationContext().getPackageManager(), packageName);
      // Without a hash the cert header is left out rather than sent empty.
      if (signatureHash != null) {
         headers.put(certHeader, signatureHash);
      }

      return headers;
   }

   public ServingGrpc.Stub provideStub(io.grpc.Channel channel, io.grpc.Metadata headers) {
      // The header values are fixed when the stub is built; later key or signature changes need a
      // new stub.
      return ServingGrpc.newStub(io.grpc.ClientInterceptors.intercept(channel, io.grpc.stub.MetadataUtils.newAttachHeadersInterceptor(headers)));
   }
}
