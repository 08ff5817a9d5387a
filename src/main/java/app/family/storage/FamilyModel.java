/*
 * Holds one family's info, member list and invite list, and defines the item kinds a family list
 * shows. Members, invites and header items share the FamilyItem interface and are told apart by
 * getType: 0 for a member, 1 for an invite, 2 for a header. getAllItems joins members and invites
 * into one new vector, members first. Member and Invite define equality and hashing on chosen
 * fields, so they can be compared as values.
 */
package app.family.storage;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.TimeUtils;

import contacts.Contact;

import java.util.HashMap;
import java.util.Vector;

public class FamilyModel {

    /**
     * Shared placeholder with family id -1, an empty name and empty vectors. The getters return
     * these vectors themselves, so adding to them would change EMPTY for every user.
     */
    public static final FamilyModel EMPTY = new FamilyModel(new FamilyInfo(-1, ""), new Vector<Member>(), new Vector<Invite>());

    FamilyInfo family;
    Vector<Member> members;
    Vector<Invite> invites;

    public interface FamilyItem {
        public int getType();
    }

    public static class FamilyInfo {
        long familyId;
        public FamilyInfo(long familyId, String familyName) {
            this.familyId = familyId;
            this.familyName = familyName;
        }

        public long getFamilyId() {
            return familyId;
        }

        public String getFamilyName() {
            return familyName;
        }

        String familyName;
    }

    public static class Member extends Contact implements FamilyItem {
        /**
         * Kept separately from the Contact given name and surname. equals, hashCode and
         * getDisplayName ignore these two fields.
         */
        private String firstName;
        private String lastName;

        /**
         * The arguments are passed to Contact in reverse order, contact id first.
         */
        public Member(long downloadId, String contactId) {
            super(contactId, downloadId);
        }
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Member that = (Member) o;

            if (isOwner() != that.isOwner()) return false;
            // Both members must have a non-null user id, because it is dereferenced directly.
            if (!getUserId().equals(that.getUserId())) return false;
            // These comparisons are null-safe: two null values count as equal, while one null and
            // one non-null do not.
            if (getEmail() != null ? !getEmail().equals(that.getEmail()) : that.getEmail() != null) return false;
            if (getPhoneNumber() != null ? !getPhoneNumber().equals(that.getPhoneNumber()) : that.getPhoneNumber() != null)
                return false;
            if (getGivenName() != null ? !getGivenName().equals(that.getGivenName()) : that.getGivenName() != null)
                return false;
            return getSurname() != null ? getSurname().equals(that.getSurname()) : that.getSurname() == null;

        }

        @Override
        public int hashCode() {
            // Uses the same six fields as equals, so equal members hash alike. The user id must be
            // non-null here too.
            int result = getUserId().hashCode();
            result = 31 * result + (getEmail() != null ? getEmail().hashCode() : 0);
            result = 31 * result + (getPhoneNumber() != null ? getPhoneNumber().hashCode() : 0);
            result = 31 * result + (getGivenName() != null ? getGivenName().hashCode() : 0);
            result = 31 * result + (getSurname() != null ? getSurname().hashCode() : 0);
            result = 31 * result + (isOwner() ? 1 : 0);
            return result;
        }

        public String getLastName() {
            return lastName;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getDisplayName() {
            // Example: e-mail E and phone P give "E P". With neither, the given name is used, then
            // the surname, and otherwise an empty string.
            StringBuffer name = new StringBuffer();
            if (com.gallavio.util.StringUtils.hasText(getEmail())) {
                name.append(getEmail());
            }
            if (com.gallavio.util.StringUtils.hasText(getPhoneNumber())) {
                if (name.length() > 0) {
                    name.append(" ");
                }
                name.append(getPhoneNumber());
            }
            // Names are only fallbacks. They are used when neither the e-mail nor the phone had
            // text.
            if (name.length() == 0 && com.gallavio.util.StringUtils.hasText(getGivenName())) {
                name.append(getGivenName());
            }
            if (name.length() == 0 && com.gallavio.util.StringUtils.hasText(getSurname())) {
                name.append(getSurname());
            }
            return name.toString();
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    public static class Invite implements FamilyItem {
        private long familyId;
        String email;
        String status;
        long expireDate;

        public Invite(String email, String status, long expireDate, long familyId) {
            this.email = email;
            this.status = status;
            this.expireDate = expireDate;
            this.familyId = familyId;
        }

        public String getEmail() {
            return email;
        }

        public long getExpireDate() {
            return expireDate;
        }

        public long getFamilyId() {
            return familyId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Invite invite = (Invite) o;

            // Equality uses only e-mail and status, so two invites differing only in family id or
            // expiry date are equal. Both fields must be non-null.
            if (!email.equals(invite.email)) return false;
            return status.equals(invite.status);

        }

        public String getStatus() {
            return status;
        }

        /**
         * Only status "P" has a text key. Any other status maps to null, which is then passed to
         * formatElapsed.
         */
        private static HashMap<String, String> STATUS_NAMES = buildStatusMap();

        private static HashMap<String, String> buildStatusMap() {
            HashMap<String, String> statusNames = new HashMap<>();
            statusNames.put("P", "family_invite_pending");
            return statusNames;
        }

        public String getStatusText() {
            // The long from TimeUtils.elapsed is cast to int, and a negative result is clamped to
            // 0 before formatting.
            int secondsLeft = Math.max((int)(TimeUtils.elapsed(System.currentTimeMillis(), expireDate)), 0);
            return Controller.getInstance().getSourceManager().formatElapsed(STATUS_NAMES.get(status), secondsLeft);
        }

        @Override
        public int hashCode() {
            // Matches equals by hashing only the e-mail and the status.
            int result = email.hashCode();
            result = 31 * result + status.hashCode();
            return result;
        }

        @Override
        public int getType() {
            return 1;
        }
    }

    public static class FamilyHeaderItem implements FamilyItem {
        @Override
        public int getType() {
            return 2;
        }
    }

    public FamilyModel(FamilyInfo family, Vector<Member> members, Vector<Invite> invites) {
        this.family = family;
        this.members = members;
        this.invites = invites;
    }

    public Vector<FamilyItem> getAllItems() {
        // Header items are never added here, only members followed by invites.
        Vector<FamilyItem> all = new Vector<>();
        // The getters return the stored vectors, but the result is a new vector, so later edits to
        // the result don't change the model's lists.
        Vector<? extends FamilyItem> members = getMembers();
        Vector<? extends FamilyItem> invites = getInvites();

        all.addAll(members);
        all.addAll(invites);
        return all;
    }

    public FamilyInfo getFamily() {
        return family;
    }



    public Vector<Invite> getInvites() {
        return invites;
    }

    public Vector<Member> getMembers() {
        return members;
    }

    public boolean hasNoMembers() {
        // EMPTY reports no members.
        return getMembers().size() == 0;
    }
}
