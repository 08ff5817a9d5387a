/*
 * Turns the outcome of accepting the terms into a task result: a null throwable means SUCCESS, and
 * only an SAPIException whose code is "PAPI-0001" and whose data is "CBK-0001" maps to
 * USER_DELETED.
 */
package com.gallavio.client.controller;

import com.gallavio.sapi.SAPIException;

public class AcceptTermsResultMapper {

    public static AcceptTermsAndConditionsTaskI.Result toAcceptTermsResult(Throwable e) {
        if (e == null) {
            return AcceptTermsAndConditionsTaskI.Result.SUCCESS;
        } else {
            if (e instanceof SAPIException) {
                SAPIException sapiException = (SAPIException)e;
                // Both values must match; an SAPIException with that code but other data yields
                // FAILED, as does any other throwable.
                if ("PAPI-0001".equals(sapiException.getCode())
                            && "CBK-0001".equals(sapiException.getData())) {
                    return AcceptTermsAndConditionsTaskI.Result.USER_DELETED;
                } else {
                    return AcceptTermsAndConditionsTaskI.Result.FAILED;
                }
            } else {
                return AcceptTermsAndConditionsTaskI.Result.FAILED;
            }
        }
    }
}
