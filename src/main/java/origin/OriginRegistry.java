/*
 * Lookup of origin stores by name or by a metadata item they hold.
 */
package origin;

import java.util.Vector;

public interface OriginRegistry {

    Vector<String> getNames();

    OriginStore getOrigin(String originName);

    OriginStore findOrigin(Long metadataItemId);

}
