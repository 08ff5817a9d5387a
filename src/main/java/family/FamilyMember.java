package family;

import com.gallavio.client.controller.Controller;

import java.io.Serializable;

/**
 * A user who takes part in a label (album): the user id, the label it belongs to, the names shown
 * for it and whether it owns the label. Stored by LabelUserRepositoryImpl in "labels_users".
 */
public class FamilyMember implements Serializable {

    private final String userId;
    private final long labelId;
    private String firstName;
    private String lastName;
    private boolean labelOwner;

    public FamilyMember(String userId, long labelId) {
        this.userId = userId;
        this.labelId = labelId;
    }

    public String getUserId() {
        return userId;
    }

    public long getLabelId() {
        return labelId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isLabelOwner() {
        return labelOwner;
    }

    /**
     * Returns this member, so the call can be chained.
     */
    public FamilyMember setLabelOwner(boolean labelOwner) {
        this.labelOwner = labelOwner;
        return this;
    }

    /**
     * The name shown for a member without one.
     */
    public static String defaultName() {
        return Controller.getInstance().getLocalization().getMessage("family_member_default_name");
    }

    /**
     * The display name: first and last name, empty when neither is known.
     */
    @Override
    public String toString() {
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        return (first + " " + last).trim();
    }
}
