package firebase.module;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import serving.ServingGrpc;

public class ChannelModule {
   private final com.google.firebase.c_2 firebaseApp;

   public ChannelModule(com.google.firebase.c_2 firebaseApp) {
      this.firebaseApp = firebaseApp;
   }

   /**
    * Returns null when the package is not found or has no first signature. Only the first signer
    * is hashed.
    */
   public static String getSignatureHash(PackageManager packageManager, String packageName) {
      PackageInfo packageInfo;
      label34: {
         try {
            // 64 is PackageManager.GET_SIGNATURES. Without it, packageInfo.signatures is not
            // filled in.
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
         // SHA-1 of the certificate bytes. Returns null if the algorithm is unavailable.
         byte[] digest = MessageDigest.getInstance("SHA1").digest(signatureBytes);
         hash = BaseEncoding.a().n().f(digest);
      } catch (NoSuchAlgorithmException e) {
         return null;
      }

      return hash;
   }

   /**
    * Builds a new header set on every call. The package name is read once and used for both the
    * package header and the signature lookup.
    */
   public io.grpc.l0_2 provideHeaders() {
      io.grpc.l0_2.d_2<String> marshaller = io.grpc.l0_2.c;
      io.grpc.l0_2.f_2 apiKeyHeader = io.grpc.l0_2.f_2.e("X-Goog-Api-Key", marshaller);
      io.grpc.l0_2.f_2 packageHeader = io.grpc.l0_2.f_2.e("X-Android-Package", marshaller);
      io.grpc.l0_2.f_2 certHeader = io.grpc.l0_2.f_2.e("X-Android-Cert", marshaller);
      io.grpc.l0_2 headers = new io.grpc.l0_2();
      String packageName = this.firebaseApp.i().getPackageName();
      headers.n(apiKeyHeader, this.firebaseApp.m().b());
      headers.n(packageHeader, packageName);
      String signatureHash = getSignatureHash(this.firebaseApp.i().getPackageManager(), packageName);
      // The cert header is added only when a hash was computed, so the result can lack it.
      if (signatureHash != null) {
         headers.n(certHeader, signatureHash);
      }

      return headers;
   }

   public ServingGrpc.Stub provideStub(io.grpc.d_2 channel, io.grpc.l0_2 headers) {
      return ServingGrpc.newStub(io.grpc.i_2.b(channel, io.grpc.stub.c_2.a(headers)));
   }
}
