package eventstore;

import clientmetrics.ClientMetrics;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;

/**
 * Counts events dropped on the device, grouped by reason and log source.
 */
public interface MetricsRecorder {
  /**
   * @return the recorded metrics
   */
  ClientMetrics getMetrics();

  /**
   * Clears the recorded metrics
   */
  void clear();

  /**
   * Record a number of events being dropped.
   *
   * @param numberOfDroppedEvents number of events
   * @param type                  the reason for dropping the events
   * @param logSource             the log source of the events
   */
  void recordDropped(long numberOfDroppedEvents, LogEventDropped.Reason type, String logSource);
}
