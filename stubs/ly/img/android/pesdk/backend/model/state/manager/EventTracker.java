// Stand-in for the IMG.LY SDK's EventTracker (outside code): a parcelable state that is added to a
// settings list to watch the editor session.
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;

public abstract class EventTracker extends Settings<EventTracker.Event> {

    public enum Event {
    }

    public EventTracker() {
        super();
    }

    protected EventTracker(Parcel in) {
        super(in);
    }
}
