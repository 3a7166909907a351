/*
 * Holds a user's first and last name, email, photo URL, user id and fbId as plain strings with no
 * checks; every field starts null. Some setters write one shared field: setName and setFirstName
 * both write firstName, and setImageUrl and setAvatarUrl both write avatarUrl, so the last call
 * wins and both matching getters return its value.
 */
package co.tortevo.gooutz.model;

import java.io.Serializable;

/**
 * User profile kept between screens via Serializable. setBio, setNickname and setFbToken accept
 * values without storing them. The name is the first name and the field phone holds the user id.
 */
public class Profile implements Serializable {

    String firstName;
    String lastName;
    String email;
    String avatarUrl;
    String phone;
    String fbId;

    public void setBio(String bio){

    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setNickname(String nickname){

    }

    public String getFirstName() {
        return firstName;
    }

    public String getPhone() {
        return phone;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getName() {
        return firstName;
    }

    public void setName(String name) {
        this.firstName = name;
    }

    public String getUserId() {
        return phone;
    }

    /**
     * Overwrites any phone value, and getPhone then returns this id, so the two can never hold
     * different values.
     */
    public void setUserId(String userId) {
        this.phone = userId;
    }

    /**
     * Reads avatarUrl, the same value getAvatarUrl returns, whichever of setAvatarUrl or
     * setImageUrl wrote it last.
     */
    public String getPhotoUrl() {
        return avatarUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.avatarUrl = imageUrl;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public void setFbToken(String fbToken) {

    }
}
