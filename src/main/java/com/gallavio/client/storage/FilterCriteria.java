package com.gallavio.client.storage;

import com.gallavio.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Is used to define restrictions on records in a table.
 *
 * A "criteria" can be expressed either by a list of keys or by a list of
 * conditions, each having a column, an operator and a given value to be
 * compared with.
 */
public class FilterCriteria {

    // SQL operators, indexed by operator code
    private static final String[] OPERATORS = new String[] { "=", "<>", ">", ">=", "<", "<=", " LIKE ", " NOT LIKE ", " IS " };

    /**
     * Sort, key, range and group settings are only stored here; toWhereClause uses none of them.
     */
    private String sortColumn;          // The column used to sort records
    private String keyColumn;
    private String rangeStart;
    private String rangeEnd;
    private String groupColumn;

    // is null in case of conditions on values
    private Vector keyValues = null;

    // is null in case of select by keys
    private ArrayList<Condition> conditions = null;

    private String[] columns = null;
    private Map<String,String> columnAliases = null;

    // Computed columns, each mapped to its SQL expression in columnAliases
    private String[] extraColumns = new String[0];
    private String having;

    private String escape(String input)
    {
        // Doubles single quotes, e.g. O'Neil becomes O''Neil.
        return StringUtils.replaceAll(input, "'", "''");
    }

    private String operator(int index) {
        // The code is used as an array index, so a code outside 0 to 8 fails only when
        // toWhereClause runs, not in addCondition.
        return OPERATORS[index];
    }

    private static boolean isNullKeyword(String value) {
        // Trims and ignores case, so " null " and "Not Null" both match. value must be non-null.
        String v = value.trim();
        return "NULL".equalsIgnoreCase(v) || "NOT NULL".equalsIgnoreCase(v);
    }

    /**
     * Adds a condition to the current criteria
     *
     * @param column the column index
     * @param and if true, it is an AND condition with the previous one.
     *            else it is an OR condition.
     * @param operator the condition operator
     * @param compValue the value to compare with
     */
    public void addCondition(int column, boolean and, int operator, Object compValue) {
        // Key filters and value conditions are exclusive. A criteria built with a key rejects any
        // condition.
        if(keyValues != null) {
            throw new IllegalArgumentException("Cannot define a value filter on top of a key filter");
        }
        // Column 0 is taken as the key here, matching toWhereClause, which always uses column 0
        // for key filters.
        if(column == 0) {
            throw new IllegalArgumentException("Cannot define a value filter on the key");
        }
        if(conditions == null) {
            conditions = new ArrayList<Condition>();
        }
        Condition cond = new Condition(column, and, operator, compValue);
        conditions.add(cond);
    }

    /**
     * @return the start of the range
     */
    public String getRangeStart() {
        return rangeStart;
    }
    /**
     * @return the end of the range
     */
    public String getRangeEnd() {
        return rangeEnd;
    }

    /**
     * @return the columns to be used in sorting the records
     */
    public String getSortColumn() {
        return sortColumn;
    }

    /**
     * @return the columns to be used in grouping the records
     */
    public String getGroupColumn() {
        return groupColumn;
    }

    /**
     * @return the key column
     */
    public String getKeyColumn() {
        return keyColumn;
    }

    /**
     * @return the filtered columns
     */
    public String[] getColumns() {
        return columns;
    }

    /**
     * @return the hash map containing the column alies mapping
     */
    public Map<String, String> getColumnAliases() {
        return columnAliases;
    }

    public class Condition {
        private int column;
        private boolean and;
        private int operator;
        private Object value;

        public Condition(int column, boolean and, int operator, Object value) {
            this.column = column;
            this.and = and;
            this.operator = operator;
            this.value = value;
        }
        public boolean isAnd() {
            return and;
        }

        public int getColumn() {
            return column;
        }

        public int getOperator() {
            return operator;
        }

        public Object getValue() {
            return value;
        }
    }

    public class WhereClause {
        private String sql;
        private String[] args;

        public WhereClause(String sql) {
            this(sql, null);
        }

        public String getSql() {
            return sql;
        }

        public String[] getArgs() {
            return args;
        }

        public WhereClause(String sql, String[] args) {
            this.sql = sql;
            this.args = args;

        }
    }

    /**
     * @param table
     * @return a Sql-compatible representation of this filter, or null if
     *      neither keys nor conditions are defined.
     */
    public WhereClause toWhereClause(Table table) {
        WhereClause where = null;
        if(keyValues != null) {
            StringBuffer q = new StringBuffer();
            String[] args = new String[keyValues.size()];

            // Uses column 0 as the key column, not the schema's keyIndex.
            q.append(table.getColumnName(0));
            q.append(" IN ");
            q.append("(");

            // Keys 5 and 7 give "<column0> IN (?, ?)" with args {"5", "7"}.
            for(int i=0; i<keyValues.size(); ++i) {
                Object key = keyValues.elementAt(i);
                if (i > 0) {
                    q.append(", ");
                }
                q.append("?");
                args[i] = key.toString();
            }
            q.append(")");

            where = new WhereClause(q.toString(), args);
        } else if(conditions != null) {
            StringBuffer q = new StringBuffer();
            ArrayList<String> args = new ArrayList<String>();

            boolean isFirst = true;
            for(Condition c : conditions){
                int opIdx = c.getOperator();
                String op = operator(opIdx);
                Object compObj = c.getValue();
                if(!isFirst) {
                    // The first condition's and flag is ignored. The rest are joined left to right
                    // without parentheses, so SQL precedence makes AND bind tighter than OR.
                    if(c.isAnd()) {
                        q.append(" AND ");
                    } else {
                        q.append(" OR ");
                    }
                }
                // A null comparison value throws NullPointerException here.
                String compValue = compObj.toString();

                q.append(table.getColumnName(c.getColumn()));
                q.append(op);

                // Values are passed as arguments, except for the NULL
                // keywords used with the IS operator (index 8)
                if(opIdx == 8 && isNullKeyword(compValue)) {
                    // Operator 8 with "null " on column size yields "size IS null" and adds no
                    // argument.
                    q.append(compValue.trim());
                } else {
                    // Every other value becomes a placeholder, e.g. operator 0 gives "size=?".
                    // Placeholders and args stay in the same order.
                    q.append("?");
                    args.add(compValue);
                }
                isFirst = false;
            }
            where = new WhereClause(q.toString(), args.toArray(new String[args.size()]));
        }
        // Null when neither keys nor conditions were set; callers must treat that as no WHERE
        // clause.
        return where;
    }

    /**
     * Tells whether a range has been set
     */
    public boolean hasRange() {
        // A range counts only when both ends are set.
        return rangeStart != null && rangeEnd != null;
    }

    /**
     * Tells whether a key column has been set
     */
    public boolean hasKeyColumn() {
        return keyColumn != null;
    }

    /**
     * Adds one more computed column to each result, as the callers use a range (e.g. "count",
     * "COUNT(native_folder_name)")
     *
     * @param rangeStart the computed column's name
     * @param rangeEnd its SQL expression
     */
    public void setRange(String rangeStart, String rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    /**
     * Define the column to use in sorting the records
     * @param column
     */
    public void setSortColumn(String column) {
        sortColumn = column;
    }

    /**
     * Define the column to use in grouping the records
     * @param column
     */
    public void setGroupColumn(String column) {
        groupColumn = column;
    }

    /**
     * Define the key column
     *
     * @param column
     */
    public void setKeyColumn(String column) {
        keyColumn = column;
    }

    /**
     * Define which columns will be returned by records.
     *
     * @param columns
     */
    public void setColumns(String[] columns) {
        this.columns = columns;
    }

    /**
     * Define which columns will map to which aliases
     * @param alias
     */
    public void setColumnAliases(Map<String, String> alias) {
        this.columnAliases = alias;
    }

    /**
     * Adds a computed column: the name is mapped to the SQL expression (e.g.
     * "COUNT(x) AS y") among the column aliases.
     */
    public void addColumn(String name, String expression) {
        extraColumns = Arrays.copyOf(extraColumns, extraColumns.length + 1);
        extraColumns[extraColumns.length - 1] = name;
        if (columnAliases == null) {
            columnAliases = new HashMap<String, String>();
        }
        columnAliases.put(name, expression);
    }

    public String[] getExtraColumns() {
        return extraColumns;
    }

    /**
     * The HAVING clause applied to the groups
     */
    public void setHaving(String having) {
        this.having = having;
    }

    public String getHaving() {
        return having;
    }

    public FilterCriteria() { }

    /**
     * Starts a key filter with a single key; addCondition then throws.
     */
    public FilterCriteria(Object k) {
        keyValues = new Vector();
        keyValues.addElement(k);
    }

}
