/*
 * Callback that receives the position of an item picked outside selection mode.
 */
package media;

public interface SelectionListener {
    void onItemSelected(int position);
}
