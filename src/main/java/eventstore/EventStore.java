/*
 * Contract for a closeable store of events grouped by TransportContext, with a next-call time kept
 * per context and bookkeeping for failed and deleted events. Callers should close it when done,
 * for example with try-with-resources.
 */
package eventstore;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

import java.io.Closeable;

/**
 * Interface for storing and reading of persisted event objects retaining the {@link TransportContext}.
 */
public interface EventStore extends Closeable {

  Iterable<PersistedEvent> loadEvents(TransportContext transportContext);

  /**
   * The returned PersistedEvent carries an id and the context along with the event, the three
   * values PersistedEventValue holds.
   */
  PersistedEvent persist(TransportContext transportContext, EventInternal event);

  long getNextCallTime(TransportContext transportContext);

  void setNextCallTime(TransportContext transportContext, long nextCallTimeMs);

  void recordFailures(Iterable<PersistedEvent> events);

  int cleanUp();

  void deleteEvents(Iterable<PersistedEvent> events);

  boolean hasPendingEvents(TransportContext transportContext);

  Iterable<TransportContext> getContexts();
}
