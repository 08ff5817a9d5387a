package com.gallavio.domain.ralvirex;

import com.gallavio.domain.ralvirex.RalviRexState.OpenState;

/**
 * Equality by URL alone lets RalviRexViewModel recognise its initial open state by comparing
 * against a newly built one.
 */
final class OpenStateValue extends OpenState {
  private final String url;

  OpenStateValue(String url) {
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
    if (o instanceof OpenState) {
      OpenState that = (OpenState) o;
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
    return "Open{"
         + "url=" + url
        + "}";
  }
}
