/*
 * Stand-in for the Branch Invite SDK's Defines, which no registry serves: the names of the link
 * parameters that carry the inviting user.
 */
package io.branch.invite.util;

public enum Defines {
    INVITE_USER_ID("invite_user_id"),
    INVITE_USER_FULLNAME("invite_user_fullname"),
    INVITE_USER_IMAGE_URL("invite_user_image_url");

    private final String key;

    Defines(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
