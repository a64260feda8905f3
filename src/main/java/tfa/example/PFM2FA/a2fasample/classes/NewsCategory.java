/*
 * Carries one news category's id, name, description and topic name as plain fields. Only the id
 * and name can be read back; description and topic name have setters only.
 */
package tfa.example.PFM2FA.a2fasample.classes;

/**
 * Plain holder for one news category as the service gives it.
 */
public class NewsCategory {

    private int CategoryId;
    private String Name;
    private String Description;
    private String TopicName;

    public int getCategoryId() {
        return CategoryId;
    }

    public void setCategoryId(int categoryId) {
        CategoryId = categoryId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public void setTopicName(String topicName) {
        TopicName = topicName;
    }
}
