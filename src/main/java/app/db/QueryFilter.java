package app.db;

/**
 * A table of the media library database that queries read: an entity table or a join table.
 */
public interface QueryFilter {
}
