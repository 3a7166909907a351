package co.tortevo.gooutz.model;

/**
 * Only line1, city and postcode are kept. Unit, latitude, longitude and region setters accept
 * values without storing them. A promo notice keeps its title in line1, its image URL in city and
 * its promo code (shown as the description) in postcode.
 */
public class Address {
    private String line1;
    private String city;
    private String postcode;

    public String getCity() {
        return city;
    }

    public void setUnit(int unit){

    }

    public void setLatitude(Double latitude) {

    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setLongitude(Double longitude) {

    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setRegion(String region) {

    }

    public String getTitle() {
        return line1;
    }

    public void setTitle(String title) {
        setLine1(title);
    }

    public String getImageUrl() {
        return city;
    }

    public void setImageUrl(String imageUrl) {
        setCity(imageUrl);
    }

    public String getDescription() {
        return postcode;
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
