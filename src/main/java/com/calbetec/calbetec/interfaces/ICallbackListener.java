/*
 * Receives requests to edit a comment and taps on a profile image, given either as ids or as a
 * User.
 */
package com.calbetec.calbetec.interfaces;

import com.calbetec.calbetec.classes.User;

public interface ICallbackListener {
    void onEditComment(Object comment);

    void onImageProfileClick(long userId, String profileRef, String objectId);

    void onImageProfileClick(User user);
}
