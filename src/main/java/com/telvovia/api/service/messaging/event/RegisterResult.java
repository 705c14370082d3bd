/*
 * Event posted after a registration attempt. In MessagingService's posts, hasMessages mirrors the
 * server's reply on success and is false whenever success is false.
 */
package com.telvovia.api.service.messaging.event;

public class RegisterResult {
    public boolean hasMessages;
    public boolean success;

    public RegisterResult(boolean success, boolean hasMessages) {
        this.hasMessages = hasMessages;
        this.success = success;
    }

    @Override
    public String toString() {
        return "RegisterResult{" +
                "hasMessages=" + hasMessages +
                ", success=" + success +
                '}';
    }
}
