/*
 * Immutable ErrorState wrapping the throwable that ended the auth flow; a null throwable is
 * rejected. Two error states are equal only when their throwables are equal. For exception types
 * that keep Object's equals, that means the very same instance.
 */
package com.gallavio.domain.ralvirex;

import com.gallavio.domain.ralvirex.RalviRexState.ErrorState;

final class ErrorStateValue extends ErrorState {
  private final Throwable throwable;

  ErrorStateValue(
      Throwable throwable) {
    if (throwable == null) {
      throw new NullPointerException("Null throwable");
    }
    this.throwable = throwable;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ErrorState) {
      ErrorState that = (ErrorState) o;
      return this.throwable.equals(that.getThrowable());
    }
    return false;
  }

  @Override
  public Throwable getThrowable() {
    return throwable;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= throwable.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "Error{"
         + "throwable=" + throwable
        + "}";
  }
}
