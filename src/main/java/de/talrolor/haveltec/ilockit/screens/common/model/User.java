package de.talrolor.haveltec.ilockit.screens.common.model;

import com.google.gson.annotations.SerializedName;

/**
 * The account user. Serialized with Gson it is the sign-up body; id and the dev flag are
 * transient, so they are not sent.
 */
public class User {

    private transient long id;

    private transient boolean devUser;

    /**
     * These strings are the JSON keys of the sign-up body. Java fields can be renamed freely, but
     * changing a string changes what is sent.
     */
    @SerializedName("username")
    private String userName;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    @SerializedName("timezone")
    private String timeZone;

    @SerializedName("language")
    private String language;

    /**
     * A signed-in user as stored in the preferences.
     */
    public User(long id, String email, boolean devUser) {
        this.id = id;
        this.email = email;
        this.devUser = devUser;
    }

    /**
     * A new account for sign up.
     */
    public User(String userName, String email, String password, String timeZone, String language) {
        this.userName = userName;
        this.email = email;
        this.password = password;
        this.timeZone = timeZone;
        this.language = language;
    }

    /**
     * Nobody signed in: id 0, no mail, production servers.
     */
    public static User initWithDefaults() {
        return new User(0L, null, false);
    }

    public boolean isDevUser() {
        return devUser;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
