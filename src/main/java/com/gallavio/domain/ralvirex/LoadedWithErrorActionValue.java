/*
 * Immutable LoadedWithErrorAction pairing a URL that failed to load with an integer error code; a
 * null URL is rejected. Equality needs both the URL and the code to match any
 * LoadedWithErrorAction.
 */
package com.gallavio.domain.ralvirex;

import com.gallavio.domain.ralvirex.RalviRexAction.LoadedWithErrorAction;

final class LoadedWithErrorActionValue extends LoadedWithErrorAction {
  private final String url;
  private final int error;

  LoadedWithErrorActionValue(
      String url,
      int error) {
    if (url == null) {
      throw new NullPointerException("Null url");
    }
    this.url = url;
    this.error = error;
  }

  @Override
  public int getError() {
    return error;
  }

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LoadedWithErrorAction) {
      LoadedWithErrorAction that = (LoadedWithErrorAction) o;
      return (this.url.equals(that.getUrl()))
           && (this.error == that.getError());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= url.hashCode();
    h$ *= 1000003;
    // The int code is xored in as its own hash. Example: the same URL with errors 404 and 500
    // gives different hashes.
    h$ ^= error;
    return h$;
  }

  @Override
  public String toString() {
    return "LoadedWithError{"
         + "url=" + url + ", "
         + "error=" + error
        + "}";
  }
}
