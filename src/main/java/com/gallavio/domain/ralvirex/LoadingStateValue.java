package com.gallavio.domain.ralvirex;

import com.gallavio.domain.ralvirex.RalviRexState.LoadingState;

/**
 * The loading state; it carries no value, so all loading states are equal.
 */
final class LoadingStateValue extends LoadingState {

  LoadingStateValue() {
  }

  @Override
  public boolean equals(Object o) {
    return o == this || o instanceof LoadingState;
  }

  @Override
  public int hashCode() {
    return 1;
  }

  @Override
  public String toString() {
    return "Loading{}";
  }
}
