/*
 * Stores one headline's category id, item id, resource id, title and published time with getters,
 * plus a content URI that is set-only and a NewNotification flag. The flag starts false, as Java
 * boolean fields do, until setNewNotification is called, and the id and category id start at zero.
 */
package tfa.example.PFM2FA.a2fasample.classes;

/**
 * Plain holder for one news headline. PublishedTime is kept as the text the service sent.
 */
public class NewsHeadline {

    private int CategoryId;
    private String ContentUri;
    private int Id;
    private String PublishedTime;
    private String ResourceId;
    private String Title;
    private boolean NewNotification;

    public int getCategoryId() {
        return CategoryId;
    }

    public void setCategoryId(int categoryId) {
        CategoryId = categoryId;
    }

    public void setContentUri(String contentUri) {
        ContentUri = contentUri;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getPublishedTime() {
        return PublishedTime;
    }

    public void setPublishedTime(String publishedTime) {
        PublishedTime = publishedTime;
    }

    public String getResourceId() {
        return ResourceId;
    }

    public void setResourceId(String resourceId) {
        ResourceId = resourceId;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public boolean isNewNotification() {
        return NewNotification;
    }

    public void setNewNotification(boolean newNotification) {
        NewNotification = newNotification;
    }
}
