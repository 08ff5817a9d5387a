/*
 * Immutable PersistedEvent that holds an id, a transport context and an event, with value-based
 * equals and hashCode over all three.
 */
package eventstore;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

final class PersistedEventValue extends PersistedEvent {
  private final long id;
  private final TransportContext transportContext;
  private final EventInternal event;

  PersistedEventValue(long id, TransportContext transportContext, EventInternal event) {
    this.id = id;
    // The id is not checked, but a null context or event is rejected here. That lets equals and
    // hashCode dereference both fields without guards.
    if (transportContext == null) {
      throw new NullPointerException("Null transportContext");
    }
    this.transportContext = transportContext;
    if (event == null) {
      throw new NullPointerException("Null event");
    }
    this.event = event;
  }

  @Override
  public EventInternal getEvent() {
    return event;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public TransportContext getTransportContext() {
    return transportContext;
  }

  @Override
  public String toString() {
    return "PersistedEvent{"
        + "id=" + id
        + ", "
        + "transportContext=" + transportContext
        + ", "
        + "event=" + event
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PersistedEvent) {
      PersistedEvent that = (PersistedEvent) o;
      // Compares through the getters, so an equal value may be any PersistedEvent subclass with
      // the same id, context and event.
      return (this.id == that.getId())
           && (this.transportContext.equals(that.getTransportContext()))
           && (this.event.equals(that.getEvent()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Folds the long into an int by XOR of its high and low halves. For example, id 4294967298
    // (0x100000002) gives 1 ^ 0x100000002, which truncates to 3.
    h$ ^= (int) ((id >>> 32) ^ id);
    h$ *= 1000003;
    h$ ^= transportContext.hashCode();
    h$ *= 1000003;
    h$ ^= event.hashCode();
    return h$;
  }

}
