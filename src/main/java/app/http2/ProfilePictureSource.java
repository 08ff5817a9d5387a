/*
 * Contract for downloading account, family-member and label-member profile pictures as raw bytes.
 */
package app.http2;

public interface ProfilePictureSource {
    byte[] downloadFamilyPicture(String familyMember);
    byte[] downloadAccountPicture();
    byte[] downloadLabelMemberPicture(String labelId, String memberId);
}
