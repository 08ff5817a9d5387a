/*
 * Immutable LoadedAction reporting the URL of a page that finished loading; the URL must be
 * non-null. Equality and hashing use only the URL, so equals accepts any LoadedAction with a
 * matching URL.
 */
package com.gallavio.domain.ralvirex;

import com.gallavio.domain.ralvirex.RalviRexAction.LoadedAction;

final class LoadedActionValue extends LoadedAction{
  private final String url;

  LoadedActionValue(
          String url) {
    if (url == null) {
      throw new NullPointerException("Null url");
    }
    this.url = url;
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
    if (o instanceof LoadedAction) {
      LoadedAction that = (LoadedAction) o;
      return this.url.equals(that.getUrl());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= url.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "Loaded{"
         + "url=" + url
        + "}";
  }
}
