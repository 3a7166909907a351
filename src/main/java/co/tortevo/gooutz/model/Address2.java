package co.tortevo.gooutz.model;

/**
 * Only line1, city and postcode are kept. Unit, latitude, longitude and region setters accept
 * values without storing them.
 */
public class Address2 {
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
}
