package tfa.example.PFM2FA.a2fasample.classes;

/**
 * One entry of the notification history: the time and text the service sent, and whether it came
 * in after the list was first shown.
 */
public class History {

    private String Timestamp;
    private String Description;
    private boolean NewNotification;

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String timestamp) {
        Timestamp = timestamp;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public boolean isNewNotification() {
        return NewNotification;
    }

    public void setNewNotification(boolean newNotification) {
        NewNotification = newNotification;
    }
}
