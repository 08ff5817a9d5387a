/*
 * Holds a table indexed by LogEntryType ordinal: X509_ENTRY maps to 1, PRE_CERTIFICATE_ENTRY to 2,
 * and every other constant stays at the default 0. The table is sized from values(), so each
 * constant has a slot.
 */
package app.quabeto.switchmap;

import com.babylon.certificatetransparency.internal.logclient.model.LogEntryType;

/**
 * Maps LogEntryType ordinals to switch case indices.
 */
public final class LogEntryTypeMap {
  public static final int[] $SwitchMap$com$babylon$certificatetransparency$internal$logclient$model$LogEntryType =
      new int[LogEntryType.values().length];

  static {
    $SwitchMap$com$babylon$certificatetransparency$internal$logclient$model$LogEntryType[LogEntryType.X509_ENTRY.ordinal()] = 1;
    $SwitchMap$com$babylon$certificatetransparency$internal$logclient$model$LogEntryType[LogEntryType.PRE_CERTIFICATE_ENTRY.ordinal()] = 2;
  }
}
