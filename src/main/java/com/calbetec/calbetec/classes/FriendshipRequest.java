package com.calbetec.calbetec.classes;

/**
 * A friend request shown in the notifications: id is the requesting user's id, sent back to accept
 * or refuse it.
 */
public class FriendshipRequest {
    public long id;
}
