package co.tortevo.gooutz.model;

/**
 * Holds a promo notice. Only title, imageUrl and promoCode are kept, and the line1, city and
 * postcode accessors read and write the same fields. Unit, latitude, longitude and region setters
 * accept values without storing them. The promo code is shown as the description.
 */
public class Address {
    private String title;
    private String imageUrl;
    private String promoCode;

    public String getCity() {
        return imageUrl;
    }

    public void setUnit(int unit){

    }

    public void setLatitude(Double latitude) {

    }

    public void setCity(String city) {
        this.imageUrl = city;
    }

    public String getPostcode() {
        return promoCode;
    }

    public void setLongitude(Double longitude) {

    }

    public void setPostcode(String postcode) {
        this.promoCode = postcode;
    }

    public String getLine1() {
        return title;
    }

    public void setLine1(String line1) {
        this.title = line1;
    }

    public void setRegion(String region) {

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        setLine1(title);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        setCity(imageUrl);
    }

    public String getDescription() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        setPostcode(promoCode);
    }

    public void setId(int id) {
        setUnit(id);
    }

    public void setType(String type) {
        setRegion(type);
    }

    public void setLat(double lat) {
        setLatitude(lat);
    }

    public void setLng(double lng) {
        setLongitude(lng);
    }
}
