package app.db;

import com.altarel.IMP.medialibrary.MediaProperty;

/**
 * A join table linking rows of a parent table to rows of a child table by their _id, at an index
 * (ZINDEX); a link is stored once.
 */
public final class TableRelation extends TableDef {

    private final String parentColumn;
    private final TableDef parentTable;
    private final String childColumn;
    private final TableDef childTable;
    /** True when the join table serves this relation only. */
    public final boolean dedicated;

    public TableRelation(String name, String parentColumn, TableDef parentTable, String childColumn,
            TableDef childTable, boolean dedicated) {
        super(name, (Class<?>[]) null, new ColumnDef[] {
                new ColumnDef(new MediaProperty(parentColumn, 0L), "long", 2),
                new ColumnDef(new MediaProperty(childColumn, 0L), "long", 2),
                new ColumnDef(new MediaProperty("ZINDEX", 0L), "integer", 1)
        }, "UNIQUE (" + parentColumn + "," + childColumn + ") ON CONFLICT REPLACE");
        this.parentColumn = parentColumn;
        this.parentTable = parentTable;
        this.childColumn = childColumn;
        this.childTable = childTable;
        this.dedicated = dedicated;
    }

    public String parentColumn() {
        return parentColumn;
    }

    public String childColumn() {
        return childColumn;
    }

    /**
     * @return the join column that holds the _id of the given table's rows
     */
    public String columnFor(TableDef table) {
        return table == parentTable ? parentColumn : childColumn;
    }
}
