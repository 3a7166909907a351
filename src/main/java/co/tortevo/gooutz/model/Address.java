package co.tortevo.gooutz.model;

/**
 * Holds a promo notice. Only title, imageUrl and promoCode are kept. The id, type, latitude and
 * longitude setters accept values without storing them. The promo code is shown as the description.
 */
public class Address {
    private String title;
    private String imageUrl;
    private String promoCode;

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Accepts the id and drops it. No getter exists for it.
     */
    public void setId(int id){

    }

    /**
     * Any value, null included, is accepted and dropped.
     */
    public void setLatitude(Double latitude) {

    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setLongitude(Double longitude) {

    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {

    }
}
