package com.calbetec.calbetec.classes;

import java.io.Serializable;

/**
 * A person in the friend, follower, tag and invite lists: a user from the server or a phone
 * contact (isPhoneContact, phone and phone_trimed). imagePath starts as "" (contacts have no
 * picture); userRole and relationshipState start as -1, which the list rows read as "unknown".
 */
public class Friend implements Serializable {
    public long id;
    public long followerId;
    public String name;
    public String firstname;
    public String lastname;
    public String imagePath;
    public String city;
    public String state;
    public String zipcode;
    public String phone;
    public String phone_trimed;
    public int userRole;
    public int userStars;
    public int relationshipState;
    public boolean isFriend;
    public boolean canInvite;
    public boolean alreadyInvited;
    public boolean isSelected;
    public boolean isPhoneContact;
    public boolean sentSmsSucess;

    public Friend() {
        this.name = "";
        this.imagePath = "";
        this.userRole = -1;
        this.relationshipState = -1;
    }

    /**
     * Two entries are the same person when they have the same name and the same cleaned number,
     * so a contact stored twice with one number is listed once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Friend)) return false;
        Friend f = (Friend) o;
        return equal(name, f.name) && equal(phone_trimed, f.phone_trimed);
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31
                + (phone_trimed == null ? 0 : phone_trimed.hashCode());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The text a contact token stands for in the invite field.
     */
    @Override
    public String toString() {
        return name;
    }
}
