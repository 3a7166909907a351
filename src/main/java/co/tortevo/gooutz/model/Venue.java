package co.tortevo.gooutz.model;

/**
 * Venue details held in public fields, so the getters and setters are optional.
 */
public class Venue {
    public String address;
    public String phone;
    public String website;
    public String photoUrl;
    public String name;
    public int rating;

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setRating(int rating){
        this.rating = rating;
    }

    /**
     * Accepts notes but stores nothing; there is no field for them.
     */
    public void setNotes(String notes) {

    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getPhone() {
        return phone;
    }

    public int getRating(){
        return rating;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Accepts hours but stores nothing, so they cannot be read back.
     */
    public void setHours(String hours) {

    }

    public void setAddress(String address) {
        this.address = address;
    }
}
