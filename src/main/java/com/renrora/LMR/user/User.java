package com.renrora.LMR.user;

/**
 * The user signed in on the site: the token that the login form hands back and the user's type
 * (STORAGE users see the Facility pages).
 */
public class User {

    private String userType;
    private String token;

    public User(String userType, String token) {
        this.userType = userType;
        this.token = token;
    }

    public String getUserType() { return userType; }
    public String getToken() { return token; }
}
