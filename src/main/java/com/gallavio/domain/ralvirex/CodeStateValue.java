/*
 * Immutable AuthResult holding the code and state from an OAuth callback, both required. Equality
 * compares both strings against any AuthResult, and hashCode mixes both with the same
 * multiply-then-xor steps, so equal values hash alike.
 */
package com.gallavio.domain.ralvirex;

import com.gallavio.domain.ralvirex.RalviRexViewModel.AuthResult;

final class CodeStateValue extends AuthResult {
  private final String code;
  private final String state;

  CodeStateValue(
      String code,
      String state) {
    // Code is checked first, so when both are null the message names code.
    if (code == null) {
      throw new NullPointerException("Null code");
    }
    this.code = code;
    if (state == null) {
      throw new NullPointerException("Null state");
    }
    this.state = state;
  }

  @Override
  String getCode2() {
    return code;
  }

  @Override
  String getState() {
    return state;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AuthResult) {
      AuthResult that = (AuthResult) o;
      return (this.code.equals(that.getCode2()))
           && (this.state.equals(that.getState()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= code.hashCode();
    h$ *= 1000003;
    h$ ^= state.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "CodeState{"
         + "code=" + code + ", "
         + "state=" + state
        + "}";
  }
}
