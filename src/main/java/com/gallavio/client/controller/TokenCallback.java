package com.gallavio.client.controller;

/**
 * Single-method callback, so it can be supplied as a lambda.
 */
public interface TokenCallback {
  /**
   * Called with the search query.
   *
   * @param query the search query
   */
  void onSearchQuery(String query);
}
