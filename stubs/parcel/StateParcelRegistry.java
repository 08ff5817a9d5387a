// Stand-in (outside code of the IMG.LY SDK): marks which state class a parcel was written for.
package parcel;

import android.os.Parcel;

public final class StateParcelRegistry {
    private StateParcelRegistry() {
    }

    public static void write(Class<?> stateClass, Parcel dest) {
        dest.writeString(stateClass.getName());
    }

    public static void read(Class<?> stateClass, Parcel in) {
        String name = in.readString();
        if (!stateClass.getName().equals(name)) {
            throw new IllegalStateException("Parcel of " + name + " read as " + stateClass.getName());
        }
    }
}
