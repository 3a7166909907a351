package co.tortevo.gooutz.model;

/**
 * Plain title, subtitle and code holder; setNote accepts a note without storing it.
 */
public class Details {

    public String title;
    public String subtitle;
    public String code;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNote(String note) {

    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
