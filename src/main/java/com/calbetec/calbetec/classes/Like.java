package com.calbetec.calbetec.classes;

/**
 * A user who liked something: id, names, city and picture path.
 */
public class Like {
    public long id;
    public String firstname;
    public String lastname;
    public String city;
    public String profile_pic_url;

    public Like() {
        this.firstname = "";
        this.lastname = "";
        this.city = "";
        this.profile_pic_url = "";
    }
}
