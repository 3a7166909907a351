/*
 * Plain holder for one tile's text, image and background resource ids, tag, subtitle and category
 * id, with a getter and a setter for each and no checks on any value.
 */
package co.tortevo.gooutz.model;

/**
 * One tile for GridAdapter. Fields default to null or 0 until set, and categoryId is not used by the
 * adapter.
 */
public class GridItem {

    /**
     * These fields have package access, so other classes in this package can read or write them
     * without going through the accessors.
     */
    String text;
    int imageRes;
    int backgroundRes;
    String tag;
    String subtitle;
    int categoryId;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setText(String text){
        this.text = text;
    }

    public int getBackgroundRes() { return backgroundRes; }

    public void setBackgroundRes(int res){ this.backgroundRes = res; }

    public void setSubtitle(String subtitle){ this.subtitle = subtitle; }

    public String getText(){
        return text;
    }

    public void setImageRes(int res){ this.imageRes = res; }

    public void setTag(String tag){ this.tag = tag; }

    public String getSubtitle(){
        return subtitle;
    }

    public int getImageRes(){
        return imageRes;
    }

    public String getTag(){
        return tag;
    }
}
