/*
 * Turns one shop object from a JSON reply into a Serializable value holder, which is then read
 * through its getters. fromJson reads fields in a fixed order inside one try block, normalizes the
 * optional price, stock and visited values and converts a numeric distance in kilometres to
 * display text. Any parse failure is printed and swallowed, so the returned Shop keeps each field
 * set before the failing key and defaults for the rest. Apart from lat, lng and stock, every value
 * is kept as a string.
 */
package co.tortevo.gooutz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Shop implements Serializable {
    private String id;
    private String name;
    private String address;
    private String website;
    private String phone;
    private String distance;
    private String visited;
    private String commentCount;
    private String photoUrl;
    /**
     * Stays null when the JSON has no price key or its price text is "null" in any letter case.
     */
    private String price = null;
    private int stock;
    private double lat;
    private double lng;
    private String open;
    private String collectionTime;
    private String categoryId;

    public static Shop fromJson(JSONObject jsonObject) {
        Shop c = new Shop();
        // Deserialize json into object fields
        try {
            // Keys id through lng are required: getString throws when one is missing, which skips
            // every later step, including price, stock and distance.
            c.setId(jsonObject.getString("id"));
            c.setName(jsonObject.getString("name"));
            c.setAddress(jsonObject.getString("address"));
            c.setPhotoUrl(jsonObject.getString("photoUrl"));
            // speciality only has to be present: setSpeciality keeps nothing, yet a missing key
            // still ends parsing here.
            c.setSpeciality(jsonObject.getString("speciality"));
            c.setWebsite(jsonObject.getString("website"));
            // lat and lng arrive as strings; text that is not a number throws
            // NumberFormatException and ends parsing just as a missing key does.
            c.setLat(Double.parseDouble(jsonObject.getString("lat")));
            c.setLng(Double.parseDouble(jsonObject.getString("lng")));

            if(jsonObject.has("price")) {
                if (!jsonObject.getString("price").equalsIgnoreCase("null")){
                    c.setPrice(jsonObject.getString("price"));
                }
                else {
                    c.setPrice(null);
                }
            }

            // stock stays 0 when the key is missing or "null"; a value such as "2.5" makes
            // parseInt throw, and parsing stops here.
            if(jsonObject.has("stock")) {
                if (!jsonObject.getString("stock").equalsIgnoreCase("null")){
                    c.setStock(Integer.parseInt(jsonObject.getString("stock")));
                }
            }

            // collection_time is optional; when it is absent the field stays null.
            if(jsonObject.has("collection_time")){
                if(jsonObject.getString("collection_time") != null){
                    c.setCollectionTime(jsonObject.getString("collection_time"));
                }
            }

            // From here on a missing key leaves this field and all later ones unset, while price,
            // stock and collectionTime are already stored.
            c.setWebsite(jsonObject.getString("website"));
            c.setPhone(jsonObject.getString("phone"));
            c.setCategoryId(jsonObject.getString("category_id"));
            c.setOpen(jsonObject.getString("open"));

            // distance is optional and stays null when absent; when present it must parse as a
            // double, or parsing stops here.
            if (jsonObject.has("distance")) {
                String distanceFromServer = jsonObject.getString("distance");
                String formattedDistance;

                double dis = Double.parseDouble(distanceFromServer);

                // At 0.5 km and above, the raw text is cut after one decimal, for example "1.2345"
                // gives "1.2 km" and "12.345" gives "12.3 km". Below that it is shown in whole
                // metres, for example 0.25 gives "250 m" and 0.045 gives "45 m".
                if (dis >= 0.5) {
                    // With no decimal point indexOf gives -1, so cut is 1 and the text is kept
                    // whole, for example "3" becomes "3 km"; text with at most one decimal, such
                    // as "1.5", is also kept unchanged.
                    int cut = distanceFromServer.indexOf('.') + 2;
                    if (cut > 1 && distanceFromServer.length() > cut) {
                        distanceFromServer = distanceFromServer.substring(0, cut);
                    }
                    formattedDistance = distanceFromServer + " km";
                } else {
                    // Rounds to the nearest metre; a non-negative value in this branch rounds to
                    // at most 500, which fits the three-character limit.
                    String roundedString = Long.toString(Math.round(dis * 1000));
                    if (roundedString.length() > 3) {
                        roundedString = roundedString.substring(0, 3);
                    }
                    formattedDistance = roundedString + " m";
                }

                c.setDistance(formattedDistance);
            }

            // visited is required; the text "null" in any case is stored as "0", so a parsed shop
            // never holds that text.
            String shopVisited = jsonObject.getString("visited");

            if (shopVisited.equalsIgnoreCase("null")) {
                c.setVisited("0");
            } else {
                c.setVisited(shopVisited);
            }

            // comment_count is the last key read and is kept as text with no check.
            c.setCommentCount(jsonObject.getString("comment_count"));
        } catch (Exception e) {
            // Only the stack trace is printed; callers get a Shop either way and cannot tell a
            // partial parse from a full one.
            e.printStackTrace();
        }
        return c;
    }

    public String getAddress() {
        return address;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(String collectionTime) {
        this.collectionTime = collectionTime;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStock() {
        return stock;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public double getLng() {
        return lng;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getOpen() {
        return open;
    }

    public void setSpeciality(String speciality) {

    }

    public String getPrice() {
        return price;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setVisited(String visited) {
        this.visited = visited;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public String getVisited() {
        return visited;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getWebsite() {
        return website;
    }
}
