/*
 * Reports readiness through onReady and closing, with a message, through onClose.
 */
package com.calbetec.calbetec.interfaces;

public interface ILifecyclerListener {
    void onClose(String msg);
    void onReady();
}
