package app.media.save;

import com.gallavio.util.StringUtils;

public class MovieFileSaver extends MediaFileSaver {

    /**
     * Transfers the title to the filename
     * @param title of the media item
     * @param filename of the media item
     * @return the transformed title, or the filename if no title is given
     */
    @Override
    protected String buildBaseName(String title, String filename) {
        // Without a title this falls back to the source name without its extension.
        if (title == null) {
            return StringUtils.removeExtension(filename);
        } else {

            // Remove the special characters
            final String REGEX_SPECIAL_MULTIPLE_CHARS = "[\\\\/:*?,.!%&\"<>|]";
            // Trims the title and drops backslash, slash, colon, star, question mark, comma,
            // period, exclamation mark, percent, ampersand, double quote, angle brackets and bar.
            // " My Trip: Day 1! " becomes "My Trip Day 1", then "My_Trip_Day_1".
            String specialCharactersRemoved = title.trim().replaceAll(REGEX_SPECIAL_MULTIPLE_CHARS, "");

            // Replace spaces with underscore
            return StringUtils.replaceAll(specialCharactersRemoved, " ", "_");
        }
    }

    /**
     * Gets the extension to use for the file
     * @return the extension of the file
     */
    @Override
    protected String getExtension() {
        return "mp4";
    }
}
