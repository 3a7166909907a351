package co.tortevo.gooutz.model;

import java.io.Serializable;

/**
 * User profile kept between screens via Serializable. setBio and setNickname accept values without
 * storing them.
 */
public class Profile implements Serializable {

    String firstName;
    String lastName;
    String email;
    String avatarUrl;
    String phone;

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

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
