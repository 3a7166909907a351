/*
 * Serializable offer record that fromJson fills from one JSON object, copying shop_id, title,
 * description, img_url, type and external_url into fields in that order. The id key is read, but
 * setId keeps nothing. Any exception, such as a missing key, is printed and swallowed, and the
 * offer comes back with the fields read before the failure set and the rest null or 0.
 */
package co.tortevo.gooutz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Offer implements Serializable {
    private String title;
    private String description;
    private String imageUrl;
    private int shopId;
    private String type;
    private String externalUrl;

    public static Offer fromJson(JSONObject jsonObject) {
        Offer c = new Offer();
        // Deserialize json into object fields
        try {
            // id is read first, so an offer without an id, or with a non-numeric one, comes back
            // with every field unset.
            c.setId(jsonObject.getInt("id"));
            c.setShopId(jsonObject.getInt("shop_id"));
            c.setTitle(jsonObject.getString("title"));
            c.setDescription(jsonObject.getString("description"));
            c.setImageUrl(jsonObject.getString("img_url"));
            c.setType(jsonObject.getString("type"));
            c.setExternalUrl(jsonObject.getString("external_url"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Return new object
        return c;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setId(int id){

    }

    public int getShopId() {
        return shopId;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle(){
        return title;
    }

    public void setType(String type){
        this.type = type;
    }

    public String getType(){
        return type;
    }
}
