/*
 * Plain data holder for one announcement: nine String properties, each with a getter and a setter
 * that do no validation or conversion. The date fields (created, start, end, updated) keep
 * whatever text they were given, so any parsing or comparison of dates is left to the callers.
 */
package tfa.example.PFM2FA.a2fasample.classes;

public class Announcement {

    /**
     * Field names start with capitals, so each setter parameter differs from its field only in
     * case. A bare assignment such as AnnouncementGroupCode = announcementGroupCode therefore
     * writes the field without needing this.
     */
    private String AnnouncementGroupCode;
    private String AnnouncementId;
    private String CreatedDt;
    private String Description;
    private String EndDt;
    /**
     * ReadStatus is free-form text; nothing in this class restricts it to particular values.
     */
    private String ReadStatus;
    private String StartDt;
    private String Title;
    private String UpdatedDt;

    public String getAnnouncementGroupCode() {
        return AnnouncementGroupCode;
    }

    public void setAnnouncementGroupCode(String announcementGroupCode) {
        AnnouncementGroupCode = announcementGroupCode;
    }

    public String getAnnouncementId() {
        return AnnouncementId;
    }

    public void setAnnouncementId(String announcementId) {
        AnnouncementId = announcementId;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getReadStatus() {
        return ReadStatus;
    }

    public void setReadStatus(String readStatus) {
        ReadStatus = readStatus;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getCreatedDt() {
        return CreatedDt;
    }

    public void setCreatedDt(String createdDt) {
        CreatedDt = createdDt;
    }

    public String getStartDt() {
        return StartDt;
    }

    public void setStartDt(String startDt) {
        StartDt = startDt;
    }

    public String getEndDt() {
        return EndDt;
    }

    public void setEndDt(String endDt) {
        EndDt = endDt;
    }

    public String getUpdatedDt() {
        return UpdatedDt;
    }

    public void setUpdatedDt(String updatedDt) {
        UpdatedDt = updatedDt;
    }
}
