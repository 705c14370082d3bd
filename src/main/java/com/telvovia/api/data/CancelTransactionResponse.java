/*
 * Carries the result of cancelling a transaction: a success flag and a list of issue strings.
 * There are only getters, and the package-private fields default to false and null until set.
 */
package com.telvovia.api.data;

import java.util.List;

public class CancelTransactionResponse {
    boolean success;
    List<String> issues;

    public boolean isSuccess() {
        return success;
    }

    public List<String> getIssues() {
        return issues;
    }

    @Override
    public String toString() {
        return "CancelTransactionResponse{" +
                "success=" + success +
                ", issues=" + issues +
                '}';
    }
}
