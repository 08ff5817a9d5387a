package eventstore;

/**
 * The event store's database schema, as far as the module names it: its version (that of the
 * transport library's event store schema, which these classes provide for).
 */
final class DatabaseSchema {

  static final int VERSION = 5;

  private DatabaseSchema() {
  }
}
