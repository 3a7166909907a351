package co.tortevo.gooutz.model;

/**
 * One comment row held in public fields, so the getters and setters are optional.
 */
public class Venue {
    public String userId;
    public String userName;
    public String created;
    public String comment;
    public String shopId;
    public int rating;

    public String getComment() {
        return comment;
    }

    public void setRating(int rating){
        this.rating = rating;
    }

    /**
     * Accepts the comment id but stores nothing; there is no field for it.
     */
    public void setId(String id) {

    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUserName() {
        return userName;
    }

    public int getRating(){
        return rating;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Accepts the status but stores nothing, so it cannot be read back.
     */
    public void setStatus(String status) {

    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
