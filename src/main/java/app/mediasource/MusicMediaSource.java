/*
 * Adds music search types and sorting on top of FilteredMediaSource. Four extra types map to LIKE
 * conditions on track columns, and getOrderBy sorts by track title, falling back to the item name.
 */
package app.mediasource;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.Table;

import java.util.List;

/**
 * Generic source implementation.
 *
 */
public class MusicMediaSource extends FilteredMediaSource {

    public MusicMediaSource(Table table, AbstractSource sourceSettings, Controller controller) {
        // With a null ordering, getOrdering returns null; getOrderBy is overridden here and never
        // reads it.
        super(table, sourceSettings, controller, null);
    }

    public static MediaOrderingCriterion musicOrdering() {
        // Builds COALESCE(NULLIF(trackTitle,''),name)COLLATE NOCASE ASC, so a null or empty title
        // falls back to the name, compared case-insensitively.
        StringBuffer columnName = new StringBuffer()
                .append("COALESCE(")
                .append("NULLIF(").append("trackTitle").append(",'')").append(",")
                .append("name")
                .append(")")
                .append("COLLATE NOCASE ASC");
        return new MediaOrderingCriterion(columnName.toString());
    }

    @Override
    protected void applyCustomFilter(String searchField, String filterValue) {

        // searchField holds the search type name here, because FilteredMediaSource's default case
        // passes the type; unknown types add nothing.
        switch (searchField) {
            case "MUSIC_ARTIST":
                columnFilters.put("trackArtist", " LIKE ?");
                filterArgs.add("%" + filterValue + "%");
                break;

            case "MUSIC_TITLE":
                columnFilters.put("trackTitle", " LIKE ?");
                filterArgs.add("%" + filterValue + "%");
                break;


            case "MUSIC_ALBUM":
                columnFilters.put("trackAlbum", " LIKE ?");
                filterArgs.add("%" + filterValue + "%");
                break;

            case "MUSIC_GENRE":
                columnFilters.put("trackGenre", " LIKE ?");
                filterArgs.add("%" + filterValue + "%");
                break;

            default:
                break;

        }
    }

    @Override
    public void addExtraSearchTypes(List<String> searchTypes) {
        // These land between ALL and NAME in getSearchTypes, so ALL mode tries them before NAME.
        searchTypes.add("MUSIC_ALBUM");
        searchTypes.add("MUSIC_TITLE");
        searchTypes.add("MUSIC_ARTIST");
        searchTypes.add("MUSIC_GENRE");
    }

    @Override
    public String getOrderBy() {
        return musicOrdering().getColumn() + "," + "COALESCE(" + "CAST(" + "guid" + " AS INTEGER)," + "id" + ")" + " DESC";
    }
}
