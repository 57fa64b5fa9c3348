package com.calrorex.sensor.model;

/**
 * The signed-in account: its e-mail, the server's id for it and the session token the server
 * handed out at sign-in. A new User, with none of these, is nobody signed in.
 */
public class User {
    private String email;
    private String userId;
    /**
     * Sent with every account request after sign-in. Register fills it only when the sign-in
     * answer arrives.
     */
    private String token;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
