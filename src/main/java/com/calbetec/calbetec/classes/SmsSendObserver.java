package com.calbetec.calbetec.classes;

/**
 * Watching sent SMS messages. Only its listener is used: a screen that sends invites implements
 * SmsSendListener to hear whether a message went out.
 */
public class SmsSendObserver {

    public interface SmsSendListener {
        /**
         * sent is true when the message went out, false when it timed out.
         */
        void onSmsSendEvent(boolean sent);
    }
}
