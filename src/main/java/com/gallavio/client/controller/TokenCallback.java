package com.gallavio.client.controller;

/**
 * Single-method callback, so it can be supplied as a lambda.
 */
public interface TokenCallback {
  /**
   * Called with the retrieved token.
   *
   * @param token the token
   */
  void onSearchQuery(String token);
}
