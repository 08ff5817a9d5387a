package com.gallavio.searchsuggestion;

import com.gallavio.dal.DatabaseHelper;

/**
 * Search suggestions from the labels kept in the app's database.
 */
public class LabelSearchRepository implements SearchSuggestionRepository {

    private final DatabaseHelper dbHelper;

    public LabelSearchRepository(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }
}
