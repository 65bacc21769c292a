package com.soldaro.tmpush.mail;

import java.util.Date;

/**
 * A message as the lists show it.
 */
public abstract class Message {

    public abstract String getUid();

    public abstract String getSubject();

    public abstract Address getFrom();

    public abstract Date getSentDate();

    public abstract boolean isRead();
}
