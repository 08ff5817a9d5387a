/*
 * Immutable SapiErrorState carrying the error code from a failed token validation; a null code is
 * rejected with NullPointerException. Equality and hashing depend only on the code, so two
 * failures with the same code are equal states, and equals accepts any SapiErrorState with that
 * code.
 */
package com.gallavio.domain.ralvirex;

import com.gallavio.domain.ralvirex.RalviRexState.SapiErrorState;

final class SapiErrorStateValue extends SapiErrorState {
  private final String sapiErrorCode;

  SapiErrorStateValue(
      String sapiErrorCode) {
    if (sapiErrorCode == null) {
      throw new NullPointerException("Null sapiErrorCode");
    }
    this.sapiErrorCode = sapiErrorCode;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SapiErrorState) {
      SapiErrorState that = (SapiErrorState) o;
      return this.sapiErrorCode.equals(that.getSapiErrorCode());
    }
    return false;
  }

  @Override
  public String getSapiErrorCode() {
    return sapiErrorCode;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= sapiErrorCode.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "SapiError{"
         + "sapiErrorCode=" + sapiErrorCode
        + "}";
  }
}
