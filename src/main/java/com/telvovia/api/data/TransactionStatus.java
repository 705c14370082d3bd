package com.telvovia.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Status of a transaction: "approved" once paid. success and retry tell the client whether it is
 * done or should ask again.
 */
public class TransactionStatus {

    public String status;
    private boolean success;
    private boolean retry;
    private List<String> issues = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public boolean isRetry() {
        return retry;
    }

    public List<String> getIssues() {
        return issues;
    }

    @Override
    public String toString() {
        return "TransactionStatus{" +
                "status='" + status + '\'' +
                ", success=" + success +
                ", retry=" + retry +
                ", issues=" + issues +
                '}';
    }
}
