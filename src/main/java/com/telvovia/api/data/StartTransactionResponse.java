package com.telvovia.api.data;

import java.util.List;

/**
 * Body of a start-transaction reply (and of its error reply): the new transaction, its payment
 * gateway and page, or the issues that stopped it.
 */
public class StartTransactionResponse {

    private int transactionId;
    private String gateway;
    private String message;
    private String page;
    private List<String> cart;
    private List<String> issues;

    public int getTransactionId() {
        return transactionId;
    }

    public String getGateway() {
        return gateway;
    }

    public String getMessage() {
        return message;
    }

    public String getPage() {
        return page;
    }

    public List<String> getCart() {
        return cart;
    }

    public List<String> getIssues() {
        return issues;
    }

    @Override
    public String toString() {
        return "StartTransactionResponse{" +
                "transactionId=" + transactionId +
                ", gateway='" + gateway + '\'' +
                ", message='" + message + '\'' +
                ", page='" + page + '\'' +
                ", cart=" + cart +
                ", issues=" + issues +
                '}';
    }
}
