/*
 * Wraps one flag saying whether messages are waiting, read and written through two overloads of
 * hasMessages.
 */
package com.telvovia.api.data.messaging;

public class RegisterResponse {

    private boolean haveMessages;

    public boolean hasMessages() {
        return haveMessages;
    }

    /**
     * Despite its name, this overload stores the flag rather than reading it.
     */
    public void hasMessages(boolean haveMessages) {
        this.haveMessages = haveMessages;
    }

    @Override
    public String toString() {
        return "RegisterResponse{" +
                "haveMessages=" + haveMessages +
                '}';
    }
}
