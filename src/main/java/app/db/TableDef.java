package app.db;

/**
 * A media library table: its name, the entity classes stored in it, its columns and the table
 * constraints appended to CREATE TABLE.
 */
public class TableDef implements QueryFilter {

    public final String name;
    public final Class<?>[] entityClasses;
    public final ColumnDef[] columns;
    public final String constraints;

    public TableDef(String name, Class<?> entityClass, ColumnDef[] columns, String constraints) {
        this(name, new Class<?>[] { entityClass }, columns, constraints);
    }

    public TableDef(String name, Class<?>[] entityClasses, ColumnDef[] columns, String constraints) {
        this.name = name;
        this.entityClasses = entityClasses;
        this.columns = columns;
        this.constraints = constraints;
    }
}
