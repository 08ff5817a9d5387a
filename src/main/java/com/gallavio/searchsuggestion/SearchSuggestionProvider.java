package com.gallavio.searchsuggestion;

/**
 * The search suggestions the app services hand out.
 */
public interface SearchSuggestionProvider {
}
