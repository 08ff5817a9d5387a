/*
 * Immutable NetworkErrorState naming the URL that failed to load; a null URL is rejected. Equality
 * and hashing use only the URL, so repeated failures on one address give equal states.
 */
package com.gallavio.domain.ralvirex;

import com.gallavio.domain.ralvirex.RalviRexState.NetworkErrorState;

final class NetworkErrorStateValue extends NetworkErrorState {
  private final String url;

  NetworkErrorStateValue(String url) {
    if (url == null) {
      throw new NullPointerException("Null url");
    }
    this.url = url;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof NetworkErrorState) {
      NetworkErrorState that = (NetworkErrorState) o;
      return this.url.equals(that.getUrl());
    }
    return false;
  }

  @Override
  public String getUrl() {
    return url;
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
    return "NetworkError{"
         + "url=" + url
        + "}";
  }
}
