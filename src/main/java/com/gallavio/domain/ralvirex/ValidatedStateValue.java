/*
 * Immutable ValidatedState holding the tokens from a successful validation; null tokens are
 * rejected. Equality and hashing defer to the tokens object, so whether two validated states are
 * equal depends entirely on how ValidateTokens defines equals and hashCode.
 */
package com.gallavio.domain.ralvirex;

import com.gallavio.domain.ralvirex.RalviRexState.ValidatedState;
import com.gallavio.ralvirex.model.ValidateTokens;

final class ValidatedStateValue extends ValidatedState {
  private final ValidateTokens tokens;

  ValidatedStateValue(
      ValidateTokens tokens) {
    if (tokens == null) {
      throw new NullPointerException("Null tokens");
    }
    this.tokens = tokens;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ValidatedState) {
      ValidatedState that = (ValidatedState) o;
      return this.tokens.equals(that.getTokens());
    }
    return false;
  }

  @Override
  public ValidateTokens getTokens() {
    return tokens;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= tokens.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "Validated{"
         + "tokens=" + tokens
        + "}";
  }
}
