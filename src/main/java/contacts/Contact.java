package contacts;

/**
 * A person known to the account: user id, the family it belongs to, names, phone number, e-mail
 * address and whether it owns the family. The user id also names the person's picture.
 */
public class Contact {

    private String userId;
    private long familyId;
    private String givenName;
    private String surname;
    private String phoneNumber;
    private String email;
    private boolean owner;

    public Contact(String userId, long familyId) {
        this.userId = userId;
        this.familyId = familyId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getFamilyId() {
        return familyId;
    }

    public void setFamilyId(long familyId) {
        this.familyId = familyId;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    /**
     * Given name and surname joined by a space, leaving out the ones not set.
     *
     * @deprecated the names are kept apart in getGivenName and getSurname
     */
    @Deprecated
    public String getName() {
        StringBuilder name = new StringBuilder();
        if (givenName != null && !givenName.isEmpty()) {
            name.append(givenName);
        }
        if (surname != null && !surname.isEmpty()) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(surname);
        }
        return name.toString();
    }

    /**
     * Pictures are stored under the user id.
     */
    public String getPictureId() {
        return userId;
    }
}
