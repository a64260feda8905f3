package tfa.example.PFM2FA.a2fasample.classes;

/**
 * One row of the settings screen: its key, label, kind of control ("SW" for a switch) and value.
 */
public class Setting {

    private String Id;
    private String Description;
    private String Type;
    private Object Value;

    public Setting(String id, String description, String type, Object value) {
        Id = id;
        Description = description;
        Type = type;
        Value = value;
    }

    public String getId() {
        return Id;
    }

    public String getDescription() {
        return Description;
    }

    public String getType() {
        return Type;
    }

    public Object getValue() {
        return Value;
    }

    public void setValue(Object value) {
        Value = value;
    }
}
