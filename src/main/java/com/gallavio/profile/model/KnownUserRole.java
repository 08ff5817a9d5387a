package com.gallavio.profile.model;

/**
 * Roles the app knows by name. NoQuota is the role of an account left without storage quota.
 */
public enum KnownUserRole {

    NoQuota("noquota");

    private final UserRole userRole;

    KnownUserRole(String name) {
        this.userRole = new UserRole(name);
    }

    public UserRole getUserRole() {
        return userRole;
    }
}
