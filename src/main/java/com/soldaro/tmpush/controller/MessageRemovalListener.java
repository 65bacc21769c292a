package com.soldaro.tmpush.controller;

import com.soldaro.tmpush.mail.Message;

public interface MessageRemovalListener {

    public void messageRemoved(Message message);
}
