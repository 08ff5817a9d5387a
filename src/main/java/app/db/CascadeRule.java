package app.db;

/**
 * How a query on a source table property (the key) is resolved through a join table into a
 * column of a target table.
 */
public final class CascadeRule {

    public final String key;
    public final String column;
    public final TableDef sourceTable;
    public final TableDef targetTable;
    public final TableRelation joinTable;

    public CascadeRule(String key, String column, TableDef sourceTable, TableDef targetTable,
            TableRelation joinTable) {
        this.key = key;
        this.column = column;
        this.sourceTable = sourceTable;
        this.targetTable = targetTable;
        this.joinTable = joinTable;
    }
}
