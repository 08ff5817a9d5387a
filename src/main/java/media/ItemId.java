/*
 * Identifies an item by a long id, a numeric id and a string form.
 */
package media;

public interface ItemId {

    long getId();

    long getNumericId();

    String getIdString();
}
