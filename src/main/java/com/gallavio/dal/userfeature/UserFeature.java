package com.gallavio.dal.userfeature;

/**
 * Features a user may have, each with the name the server uses for it.
 */
public enum  UserFeature {

    PHONEBACKUP("phonebackup"),

    FACERECOGNITION("facerecognition"),

    EDITPICTURE("editpicture"),

    SCENES("tagging"),

    MONTAGES("montages"),

    VERSIONING("versioning"),

    VIEWANDEDIT("msoffice"),

    PDFVIEWER("pdfviewer"),

    DESKTOP("desktop"), 

    SECURELINKS("securelinks"),

    COLLAGE("collage");

    private final String name;

    private UserFeature(String name) {
        this.name = name;
    }

    public String getFeatureName() {
        return name;
    }
}
