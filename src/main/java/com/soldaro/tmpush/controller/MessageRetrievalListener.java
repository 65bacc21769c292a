package com.soldaro.tmpush.controller;

import com.soldaro.tmpush.mail.Message;

public interface MessageRetrievalListener {

    public void messageStarted(String message, int number, int ofTotal);

    public void messageFinished(Message message, int number, int ofTotal);

    public void messagesFinished(int total);
}
