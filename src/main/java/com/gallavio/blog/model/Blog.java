package com.gallavio.blog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's blog. A field left null is not changed when the blog is saved.
 */
public class Blog implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("tagline")
    private String tagline;

    @SerializedName("coverid")
    private Long coverid;

    @SerializedName("public")
    private Boolean isPublic;

    @SerializedName("url")
    private String url;

    /** A blog to create: private, with no name, tagline or cover yet. */
    public static Blog createNewBlog() {
        Blog blog = new Blog();
        blog.setPublic(false);
        return blog;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTagline() {
        return tagline;
    }

    public void setTagLine(String tagline) {
        this.tagline = tagline;
    }

    public Long getCoverid() {
        return coverid;
    }

    public void setCoverid(Long coverid) {
        this.coverid = coverid;
    }

    public Boolean isPublic() {
        return isPublic;
    }

    public void setPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    public String getUrl() {
        return url;
    }
}
