/*
 * Builds a Serializable order record from one JSON object and exposes its text fields through
 * getters. fromJson reads its keys in a fixed order inside one try block; id, shop_id, user_id,
 * price, quantity and the label copy of name go to setters that keep nothing. A missing or
 * mistyped key stops parsing at that step, prints the stack trace and returns the order with only
 * the earlier fields set.
 */
package co.tortevo.gooutz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Order implements Serializable {
    private String address;
    private String name;
    private String token;
    private String status;
    private String total;
    private String created;
    private String collectionTime;

    public static Order fromJson(JSONObject jsonObject) {
        Order c = new Order();
        // Deserialize json into object fields
        try {
            // The ignored keys are still required: getInt throws when id, shop_id, user_id or
            // quantity is missing or not numeric, and every field after that point stays null.
            c.setId(jsonObject.getInt("id"));
            c.setShopId(jsonObject.getInt("shop_id"));
            c.setUserId(jsonObject.getInt("user_id"));
            c.setStatus(jsonObject.getString("status"));
            c.setPrice(jsonObject.getString("price"));
            c.setToken(jsonObject.getString("token"));
            c.setQuantity(jsonObject.getInt("quantity"));
            c.setTotal(jsonObject.getString("total"));
            c.setLabel(jsonObject.getString("name"));
            // name is read twice; only this call stores it, so getName returns the same text that
            // setLabel received.
            c.setName(jsonObject.getString("name"));
            c.setAddress(jsonObject.getString("address"));
            c.setCreated(jsonObject.getString("created"));
            // Joins start and end with " - ", for example "10:00" and "11:30" give "10:00 -
            // 11:30"; both keys must exist, or collectionTime stays null.
            c.setCollectionTime(jsonObject.getString("collection_time_start") + " - " + jsonObject.getString("collection_time_end"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Return new object
        return c;
    }

    public String getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(String collectionTime) {
        this.collectionTime = collectionTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getToken(){
        return token;
    }

    public void setId(int id){

    }

    public void setQuantity(int quantity){

    }

    public void setPrice(String price){

    }

    public String getStatus(){
        return status;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public void setShopId(int id){

    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setToken(String token){
        this.token = token;
    }

    public void setUserId(int id){

    }

    public void setLabel(String name){

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
