/*
 * Public event with the outcome of a message fetch. MessagingService posts the server's list on
 * success and an empty list on either an HTTP error or a network failure.
 */
package com.telvovia.api.service.messaging.event;

import com.telvovia.api.data.messaging.Message;

import java.util.List;

public class FetchResult {
    public List<Message> messages;
    public boolean success;

    public FetchResult(boolean success, List<Message> messages) {
        this.success = success;
        this.messages = messages;
    }

    @Override
    public String toString() {
        return "FetchResult{" +
                "success=" + success +
                ", messages=" + messages +
                '}';
    }
}
