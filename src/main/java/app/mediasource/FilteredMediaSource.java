/*
 * Turns a search keyword and a search type into SQL for BaseMediaSource's keyword clause, and
 * builds the ORDER BY from a MediaOrderingCriterion. buildCriterion splits the keyword on spaces
 * and, for each word, calls applyFilter with the given type or, in ALL mode, with each type from
 * getSearchTypes. applyFilter stores column conditions in columnFilters and their arguments in
 * filterArgs, or collects matching item ids in labelIdsByKey. buildCriterion turns these into one
 * parenthesized group per word, joined with AND. columnFilters and the label state are reset after
 * each word, and filterArgs after the whole call.
 */
package app.mediasource;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.FolderTable;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.StringUtils;

import mediametadata.ItemLookup;
import dropbox.DropboxMetadataStore;
import facebook.FacebookMetadataStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import services.ExternalService;

/**
 * Generic source implementation.
 *
 */
public class FilteredMediaSource extends BaseMediaSource {

    private final MediaOrderingCriterion ordering;
    /**
     * Kept here because the base class's settings field is private; the metadata stores are built
     * from it.
     */
    private AbstractSource sourceSettings2;
    private Labels labels;

    /**
     * Matching item ids collected for each search keyword
     */
    private HashMap<String, List<Long>> labelIdsByKey = new HashMap<String, List<Long>>();
    // Filter expression for each column, for example: name, origin
    public Map<String, String> columnFilters = new TreeMap<String, String>();
    /**
     * Arguments for the '?' placeholders in columnFilters, in the order the filters were applied;
     * emptied at the end of buildCriterion.
     */
    public List<String> filterArgs = new ArrayList<String>();
    /**
     * Set by addLabelIds even when no id matched, so buildCriterion still writes an id condition,
     * with a fallback id outside ALL mode.
     */
    private boolean labelsLoaded = false;

    public FilteredMediaSource(Table table, AbstractSource sourceSettings, Controller controller, MediaOrderingCriterion ordering) {
        super(table, controller.getLabels().getStorageManager(), sourceSettings, controller);
        this.ordering = ordering;
        this.sourceSettings2 = sourceSettings;
        this.labels = controller.getLabels();
    }

    private void addLabelsByOrigin(Labels.Origin faceOrigin, String filterValue) {

        // Looks up item guids for the value among labels of the given origin and maps each guid to
        // its item key in this table, skipping guids that have no item.
        List<String> guids = labelSource.searchItemGuids(labels, filterValue, faceOrigin.toString());

        List<Long> ids = new ArrayList<Long>(guids.size());
        for (String faceGuid : guids) {

            StorageRecord item = ItemLookup.findItemByGuid(faceGuid, table);
            if (item != null) {
                ids.add((Long) item.getKey());
            }
        }

        addLabelIds(ids, filterValue);
    }

    private void addLabelIds(List<Long> ids, String filterValue) {
        labelsLoaded = true;
        // Empty results leave the map unchanged. Otherwise earlier ids for the same value are
        // appended to the list passed in, which is modified, and the merged list replaces the old
        // entry.
        if (ids.size() > 0) {
            if (labelIdsByKey.get(filterValue) != null) {
                ids.addAll(labelIdsByKey.get(filterValue));
            }
            if (!ids.isEmpty()) {
                labelIdsByKey.put(filterValue, ids);
            }
        }
    }

    /**
     * Hook for search types that applyFilter does not know; the type name arrives as searchField.
     * It has no effect here.
     */
    protected void applyCustomFilter(String searchField, String filterValue) {

    };

    private String getSortDirection() {
        // Returns '' when the column already ends with a direction, as MusicMediaSource's
        // expression does. Otherwise it returns the stored direction with a leading space when one
        // is set, and ' DESC' when none is. For example, modification_date with direction '' gives
        // ' DESC'.
        if(ordering.getColumn().endsWith("DESC") || ordering.getColumn().endsWith("ASC")) {
            return "";
        }

        if(!StringUtils.isNullOrEmpty(ordering.getDirection())) {
            return " " + ordering.getDirection();
        }
        return " " + "DESC";
    }

    private String buildIdInClause(List<Long> ids, String type, long defaultIdIfNoMatch) {
        StringBuilder idFilter = new StringBuilder();

        // With no ids outside ALL mode, the fallback id becomes the only entry; in ALL mode the
        // result is '' and the caller adds no condition. Example: ids 3 and 7 give ' IN (3, 7)'.
        if (ids == null || ids.size() == 0) {
            //there are no matches for this keyword.use defaultIdIfNoMatch
            if (!type.equals("ALL")) {
                ids = new ArrayList<Long>();
                ids.add(defaultIdIfNoMatch);
            }
        }
        if (ids.size() > 0) {
            idFilter.append(" IN (");
            for (int i = 0; i < ids.size(); i++) {
                idFilter.append(ids.get(i));
                if (i + 1 < ids.size()) {
                    idFilter.append(", ");
                }
            }
            idFilter.append(")");
        }

        return idFilter.toString();
    }

    /**
     * searchField is 'ALL' in ALL mode and equal to type otherwise; the FOLDER, FACEBOOK_ATTR and
     * INSTAGRAM_ATTR cases use it to tell the two modes apart.
     */
    private void applyFilter(String searchField, String type, String filterValue) {

        switch (type) {
            case "NAME": {
                // The value is wrapped in % on both sides, so it matches anywhere in the name; the
                // ESCAPE clause names a single backslash as the escape character.
                columnFilters.put("name", " LIKE ? ESCAPE '\\' ");
                filterArgs.add("%" + filterValue + "%");
                break;
            }
            case "LABEL": {
                // Label guids found by name are mapped to item keys in this table. The ids go into
                // labelIdsByKey for the id IN (...) condition, not into columnFilters.
                List<String> guids = labelSource.getItemGuidsByName(labels, filterValue);
                List<Long> ids = new ArrayList<Long>();
                for (String labelGuid : guids) {

                    StorageRecord label = ItemLookup.findItemByGuid(labelGuid, table);
                    if (label != null) {
                        ids.add((Long) label.getKey());
                    }
                }
                addLabelIds(ids, filterValue);
                break;
            }
            case "FOLDER": {
                FolderTable ft = new FolderTable();

                List<Long> ids = ft.findIdsByName(filterValue);

                String value = buildIdInClause(ids, searchField,-1000);

                if (value.length() > 0) {
                    columnFilters.put("parent_folder_id", value);
                }
                break;
            }
            case "PLACE":
                addLabelsByOrigin(Labels.Origin.GEOLOCALIZED, filterValue);
                break;
            case "TAG":
                 addLabelsByOrigin(Labels.Origin.TAGGED, filterValue);
                break;
            case "FACE":
                addLabelsByOrigin(Labels.Origin.FACE, filterValue);
                break;
            case "FACEBOOK_ATTR": {
                FacebookMetadataStore fb = new FacebookMetadataStore(sourceSettings2);
                List<Long> ids = fb.findIdsMatching(filterValue);
                addLabelIds(ids, filterValue);

                // The origin condition is bound to the raw value, so it applies only when the word
                // itself is 'facebook', in any letter case.
                if (filterValue.equalsIgnoreCase("facebook")) {
                    columnFilters.put("origin", " LIKE ? ESCAPE '\\' ");
                    filterArgs.add(filterValue);
                }

                // Outside ALL mode the name condition is limited to rows whose origin is facebook,
                // written as a literal in the SQL.
                if (!searchField.equals("ALL")) {
                    columnFilters.put("name", " LIKE ? ESCAPE '\\' AND " + "origin" + " LIKE \"facebook\"");
                    filterArgs.add("%" + filterValue + "%");
                }

                break;
            }
            case "DROPBOX_ATTR": {

                DropboxMetadataStore db = new DropboxMetadataStore(sourceSettings2);
                List<Long> ids = db.findItemIdsByPath(filterValue);
                addLabelIds(ids, filterValue);

                if (filterValue.equalsIgnoreCase("dropbox")) {
                    columnFilters.put("origin", " LIKE ? ESCAPE '\\' ");
                    filterArgs.add(filterValue);
                }

                break;
            }
            case "INSTAGRAM_ATTR":
                if (filterValue.equalsIgnoreCase("instagram")) {
                    columnFilters.put("origin", " LIKE ? ESCAPE '\\' ");
                    filterArgs.add(filterValue);
                }

                if (!searchField.equals("ALL")) {
                    columnFilters.put("name", " LIKE ? ESCAPE '\\' AND " + "origin" + " LIKE \"instagram\"");
                    filterArgs.add("%" + filterValue + "%");
                }
                break;

            default:
                applyCustomFilter(type, filterValue);
        }
    }

    @Override
    public MediaOrderingCriterion getOrdering() {
        return ordering;
    }

    @Override
    protected WhereClause buildCriterion(String searchKeyword, String type, ExternalService currentService) {
        // An empty keyword or the type NONE gives null, which BaseMediaSource treats as no keyword
        // clause.
        if (StringUtils.isNullOrEmpty(searchKeyword)) {
            return null;
        }
        if (type.equals("NONE")) {
            return null;
        }

        StringBuilder whereClause = new StringBuilder();

        // Words come from splitting on single spaces. Each word is trimmed and escaped for LIKE,
        // and that escaped form is also the labelIdsByKey key.
        String[] keywords = searchKeyword.split(" ");
        String key;

        for (int i=0;i<keywords.length;i++) {
            key = StringUtils.escapeLike(keywords[i].trim());
            if(type.equals("ALL")) {
                List<String> types = getSearchTypes(currentService);
                for (String str : types) {
                    applyFilter(type, str, key);
                }
            } else { //single type specified
                applyFilter(type, type, key);
            }

            whereClause.append("(");
            // TreeMap iteration yields the conditions in column-name order, joined with OR, for
            // example name ... OR origin ....
            if (columnFilters.size() > 0) {
                Iterator<Map.Entry<String, String>> it = columnFilters.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, String> filter = it.next();

                    whereClause.append(filter.getKey());
                    whereClause.append(filter.getValue());
                    if (it.hasNext()) {
                        whereClause.append(" OR ");
                    }
                }
                columnFilters.clear();
            }

            if (labelsLoaded) {
                List<Long> ids = labelIdsByKey.get(key);
                // Outside ALL mode a word with no matching ids still yields id IN (-1); in ALL
                // mode it adds no id condition.
                if (ids == null || ids.size() == 0) {
                    //there are no matches for this keyword.use defaultIdIfNoMatch
                    if (!type.equals("ALL")) {
                        ids = new ArrayList<Long>();
                        ids.add((long) -1);
                    }
                }
                if (ids != null && ids.size() > 0) {
                    if (whereClause.length() > 1) {
                        String str = whereClause.toString().trim();
                        // A connector is needed only when column conditions were already written
                        // for this group; a group that just opened ends in '(', or in 'AND ('
                        // after earlier words. The id list joins with OR when any filter argument
                        // exists so far, and with AND otherwise.
                        if (!str.endsWith("OR (") && !str.endsWith("AND (")) {
                            if (filterArgs.size() > 0) {
                                whereClause.append(" OR ");
                            } else {
                                whereClause.append(" AND ");
                            }
                        }
                    }
                    whereClause.append("id");
                    whereClause.append(" IN (");
                    for (int j = 0; j < ids.size(); j++) {
                        whereClause.append(ids.get(j));
                        if (j + 1 < ids.size()) {
                            whereClause.append(", ");
                        }
                    }
                    whereClause.append(")");
                }

                labelIdsByKey.clear();
                labelsLoaded = false;
            }
            // Example: type NAME and keyword 'cat dog' give (name LIKE ? ESCAPE ... )  AND (name
            // LIKE ? ESCAPE ... ) with args '%cat%' and '%dog%'.
            if(whereClause.length() > 1 && whereClause.toString().startsWith("(")) {
                whereClause.append(") ");
                //if the current key is not the last one in keywords array,then add an AND operator also.
                if(i+1 <keywords.length)
                    whereClause.append(" AND ");
            }
        }
        String[] fa = new String[filterArgs.size()];
        fa = filterArgs.toArray(fa);
        // filterArgs is emptied only here, after it has collected the arguments of every word.
        filterArgs.clear();
        return new WhereClause(whereClause.toString(), fa);
    }

    @Override
    public String getOrderBy() {
        // Appends COALESCE(CAST(guid AS INTEGER),id) DESC as a tie-breaker, for example
        // creation_date ASC, COALESCE(CAST(guid AS INTEGER),id) DESC.
        return new StringBuffer()
                .append(ordering.getColumn()).append(getSortDirection())
                .append(",").append(" COALESCE(" + "CAST(" + "guid" + " AS INTEGER)," + "id" + ")")
                .append(" DESC").toString();
    }
}
