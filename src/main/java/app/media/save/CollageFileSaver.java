/*
 * Fills the file saver's naming hooks: the base name is the source file name without its
 * extension, and the extension is always jpg.
 */
package app.media.save;

import com.gallavio.util.StringUtils;

public class CollageFileSaver extends MediaFileSaver {

    @Override
    protected String buildBaseName(String title, String filename) {
        return StringUtils.removeExtension(filename);
    }

    @Override
    protected String getExtension() {
        return "jpg";
    }
}
