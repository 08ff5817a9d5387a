package com.gallavio.dal;

/**
 * Whether the user's blog exists, as last learned from the blog checks. One instance for the
 * process; false until a check has set it.
 */
public class BlogAvailabilityRepository {

    private static final BlogAvailabilityRepository INSTANCE = new BlogAvailabilityRepository();

    private volatile boolean blogExists;

    public static BlogAvailabilityRepository getInstance() {
        return INSTANCE;
    }

    public boolean isBlogExists() {
        return blogExists;
    }

    public void setBlogExists(boolean exists) {
        blogExists = exists;
    }
}
