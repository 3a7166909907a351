package co.tortevo.gooutz.model;

/**
 * One shop photo: its id, name and image URL; setNote accepts a note without storing it.
 */
public class Details {

    public String id;
    public String name;
    public String imageUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNote(String note) {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
