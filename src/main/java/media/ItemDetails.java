/*
 * Declares a titled list of label/value rows describing an item; Detail is an immutable pair.
 */
package media;

import java.util.List;

public interface ItemDetails {
    class Detail {
        public final String key;
        public final String value;
        public Detail(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    List<Detail> getDetails();
    String getTitle();
}
