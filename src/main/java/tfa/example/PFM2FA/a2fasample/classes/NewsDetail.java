/*
 * Holds one news item's fields as they are set from a service reply. Only the HTML content, the
 * published time and the title have getters, so category id, plain content, id, publication time
 * and resource id are written but never read through this class. PublishedTime and PublicationTime
 * are separate fields, each with its own setter.
 */
package tfa.example.PFM2FA.a2fasample.classes;

/**
 * Plain holder for one news item in full, HTML content included.
 */
public class NewsDetail {

    private int CategoryId;
    private String Content;
    private String HtmlContent;
    private int Id;
    private String PublicationTime;
    private String PublishedTime;
    private String ResourceId;
    private String Title;

    public void setCategoryId(int categoryId) {
        CategoryId = categoryId;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getHtmlContent() {
        return HtmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        HtmlContent = htmlContent;
    }

    public void setId(int id) {
        Id = id;
    }

    public void setPublicationTime(String publicationTime) {
        PublicationTime = publicationTime;
    }

    public String getPublishedTime() {
        return PublishedTime;
    }

    public void setPublishedTime(String publishedTime) {
        PublishedTime = publishedTime;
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
}
