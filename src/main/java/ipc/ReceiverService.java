/*
 * Binder interface that hands a Bundle to another process and gets an int back. asInterface
 * returns the object itself when the binder is local to this process. Otherwise it wraps the
 * binder in Proxy, which writes the call into a Parcel and sends it with transact.
 */
package ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ReceiverService extends IInterface {

    int deliverBundle(Bundle bundle) throws RemoteException;

    public abstract static class Stub extends Binder implements ReceiverService {

        public static ReceiverService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static ReceiverService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.facebook.ppml.receiver.IReceiverService");
            // A non-null local interface means the binder lives in this process, so calls skip
            // parceling entirely.
            if (iin != null && iin instanceof ReceiverService) {
                return (ReceiverService) iin;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements ReceiverService {
            public static ReceiverService sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int deliverBundle(Bundle bundle) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in the finally block on
                // every path, including a thrown RemoteException.
                Parcel __data = Parcel.obtain();
                Parcel __reply = Parcel.obtain();
                try {
                    __data.writeInterfaceToken("com.facebook.ppml.receiver.IReceiverService");
                    // The 1 or 0 flag ahead of the bundle tells the receiving side whether bundle
                    // data follows, so null can be passed.
                    if (bundle != null) {
                        __data.writeInt(1);
                        bundle.writeToParcel(__data, 0);
                    } else {
                        __data.writeInt(0);
                    }
                    if (!this.remote.transact(1, __data, __reply, 0) || Stub.getDefaultImpl() == null) {
                        // readException rethrows any exception the remote side wrote, before the
                        // int result is read.
                        __reply.readException();
                        return __reply.readInt();
                    }
                    return Stub.getDefaultImpl().deliverBundle(bundle);
                } finally {
                    __reply.recycle();
                    __data.recycle();
                }
            }
        }
    }
}
