/*
 * Defines the property keys under which a notification entity keeps its values in the inherited
 * MediaEntity storage, and reads the notification id back as a string. The keys are static
 * MediaProperty objects built once in the static initializer, each from a name string and a long
 * second argument. PropertyMap, which the constructors pass to MediaEntity, matches keys by
 * reference. Values stored under these shared instances are therefore found only through the same
 * instances.
 */
package com.altarel.IMP.medialibrary;

public abstract class Notification extends MediaEntity {
    public static final MediaProperty notificationId;
    public static final MediaProperty propertyNotificationType;
    public static final MediaProperty notificationMediaEntityPid;
    public static final MediaProperty notificationMediaEntityType;
    public static final MediaProperty userId;
    public static final MediaProperty userName;
    public static final MediaProperty firstName;
    public static final MediaProperty lastName;
    public static final MediaProperty snsName;
    public static final MediaProperty notificationEventId;
    public static final MediaProperty releaseDate;
    public static final MediaProperty lastModificationDate;
    public static final MediaProperty comment;
    public static final MediaProperty flags;
    public static final MediaProperty userPictureUrl;
    public static final MediaProperty mediaUrl;
    public static final MediaProperty activityDate;
    public static final MediaProperty title;
    public static final MediaProperty commentId;
    public static final MediaProperty initiatorsCount;
    public static final MediaProperty newItemCount;


    public Notification() {
        // Delegates to the map-and-flag constructor with a null map and true, so what an empty
        // notification holds is settled by how MediaEntity treats that null.
        this(null, true);
    }

    public Notification(final long pid, final boolean valid, final PropertyMap valueMap, final PropertySet changedKeys) {
        super(pid, valid, valueMap, changedKeys);
    }

    public Notification(final PropertyMap valueMap, final boolean isValid) {
        super(valueMap, isValid);
    }

    public String getNotificationId() {
        return getValueForStringProperty(Notification.notificationId);
    }

    static {

        // Runs once when the class loads, before any constructor or getter can use the fields
        // above; several keys share the second argument 1L while the others each get a different
        // value.
        notificationId = new MediaProperty("NOTIFICATIONID", 1L);

        propertyNotificationType = new MediaProperty("PROPERTYNOTIFICATIONTYPE", 8L);

        notificationMediaEntityPid = new MediaProperty("NOTIFICATIONMEDIAENTITYPID", 1L);

        notificationMediaEntityType = new MediaProperty("NOTIFICATIONMEDIAENTITYTYPE", 1L);

        // These names carry a NOTIFICATION prefix, so they differ from ShareParticipant's USERID,
        // FIRSTNAME and LASTNAME keys and build separate key objects even where the field names
        // match.
        userId = new MediaProperty("NOTIFICATIONUSERID", 64L);

        userName = new MediaProperty("NOTIFICATIONUSERNAME", 128L);

        firstName = new MediaProperty("NOTIFICATIONFIRSTNAME", 256L);

        lastName = new MediaProperty("NOTIFICATIONLASTNAME", 512L);

        snsName = new MediaProperty("NOTIFICATIONSNAME", 1024L);

        notificationEventId = new MediaProperty("NOTIFICATIONEVENTID", 1L);

        releaseDate = new MediaProperty("RELEASEDATE", 4096L);

        lastModificationDate = new MediaProperty("LASTMODIFICATIONDATE", 8192L);

        comment = new MediaProperty("NOTIFICATIONCOMMENT", 16384L);

        flags = new MediaProperty("NOTIFICATIONFLAGS", 32768L);

        userPictureUrl = new MediaProperty("NOTIFICATIONUSERPICTUREURL", 65536L);

        mediaUrl = new MediaProperty("NOTIFICATIONMEDIAURL", 131072L);

        activityDate = new MediaProperty("ACTIVITYDATE", 262144L);

        title = new MediaProperty("NOTIFICATIONTITLE", 524288L);

        commentId = new MediaProperty("NOTIFICATIONCOMMENT_ID", 1L);

        initiatorsCount = new MediaProperty("INITIATORSCOUNT", 1L);

        newItemCount = new MediaProperty("NEWALITEMCOUNT", 1L);

        new MediaProperty("INITIATORS", 1L);

    }
}
