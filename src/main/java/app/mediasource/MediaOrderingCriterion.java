package app.mediasource;

/**
 * Class to define the columns and the direction to be used to sort the resulting media items
 * for a given query
 *
 */
public class MediaOrderingCriterion {

    private final String column;
    private final String direction;

    /**
     * Leaves the direction empty, so FilteredMediaSource sorts DESC unless the column already ends
     * in ASC or DESC.
     */
    public MediaOrderingCriterion(String column) {
        this(column, "");
    }

    public MediaOrderingCriterion(String column, String direction){
        this.column = column;
        this.direction = direction;
    }

    public String getColumn() {
        return column;
    }

    public String getDirection() {
        return direction;
    }

    @Override
    public String toString() {
       return  new StringBuffer().append("MediaOrderingCriterion").append(" using ").append(column).append(" ").append(direction).toString();
    }
}
