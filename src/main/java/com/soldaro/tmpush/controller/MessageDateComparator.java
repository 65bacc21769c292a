package com.soldaro.tmpush.controller;

import com.soldaro.tmpush.mail.Message;

import java.util.Comparator;

public class MessageDateComparator implements Comparator<Message> {

    @Override
    public int compare(Message o1, Message o2) {
        int i = 0;
        try {
            i = (o1.getSentDate() == null)
                    ? (o2.getSentDate() == null ? 0 : 1) /* o2 > o1 */
                    : ((o2.getSentDate() == null)
                      ? -1 /* o1 > o2 */
                      : o2.getSentDate().compareTo(o1.getSentDate()));
        }
        catch (Exception e) {
            /* ignore */
        }
        return i;
    }

}
