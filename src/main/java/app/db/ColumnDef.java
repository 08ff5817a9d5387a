package app.db;

import com.altarel.IMP.medialibrary.MediaProperty;

/**
 * One column of a media library table: the property it stores, its SQL type and the code of its
 * value type (0 text, 1 integer, 2 long, 3 double, 4 float, 5 url, 6 date, 7 blob).
 */
public final class ColumnDef {

    public final MediaProperty property;
    public final String name;
    public final String sqlType;
    public final String type;
    public final int valueType;
    public final boolean primaryKey;

    public ColumnDef(MediaProperty property, String sqlType, int valueType) {
        this.property = property;
        this.name = property.getName();
        this.sqlType = sqlType;
        this.type = sqlType;
        this.valueType = valueType;
        this.primaryKey = sqlType.toUpperCase().contains("PRIMARY KEY");
    }
}
