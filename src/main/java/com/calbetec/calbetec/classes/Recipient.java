package com.calbetec.calbetec.classes;

/**
 * An SMS recipient: a name and a phone number.
 */
public class Recipient {
    public String name;
    public String phone;

    /**
     * The text the recipient stands for in an input field: the name, or the number when there is
     * no name.
     */
    public CharSequence toCharSequence() {
        return (name == null || name.equals("")) ? phone : name;
    }
}
