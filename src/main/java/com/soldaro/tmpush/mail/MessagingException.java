package com.soldaro.tmpush.mail;

public class MessagingException extends Exception {
    private static final long serialVersionUID = -1L;

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
