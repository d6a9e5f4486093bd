package com.calbetec.calbetec.classes;

/**
 * One row of the conversation list: the other user, the last message and how many messages are
 * new.
 */
public class Conversation {
    public User otherUser;
    public Message lastMessage;
    public int ofNewMessages;
}
