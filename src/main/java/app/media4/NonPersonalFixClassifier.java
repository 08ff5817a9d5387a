/*
 * Media filter whose match depends only on the curation info being flagged as a non-personal fix;
 * the item itself is not looked at.
 */
package app.media4;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

public class NonPersonalFixClassifier extends AbstractMediaFilter {
    @Override
    public boolean matches(MediaItem item, CurationInfo ci) {
        return CurationInfo.isNonPersonalFix(ci);
    }

    @Override
    public String getName() {
        return "NonPersonalClassifier";
    }
}
