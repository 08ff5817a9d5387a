package com.gallavio.searchsuggestion;

/**
 * Search suggestions kept by the platform.
 */
public interface SearchSuggestionRepository extends SearchSuggestionProvider {
}
