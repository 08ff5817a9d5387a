package com.gallavio.features.model;

import ag.c_2;

import java.io.Serializable;
import java.util.List;

public class Feature implements Serializable {

    @c_2("name")
    private String name;

    @c_2("packages")
    private List<String> packages;

    @c_2("status")
    private Status status;

    /**
     * There is no setter, so in code only the constructor sets this.
     */
    @c_2("deactivatablebyuser")
    private boolean deactivatableByUser;

    /**
     * Defaults to not deactivatable by the user. Name, packages and status stay null until set.
     */
    public Feature() {
        this(false);
    }

    public Feature(boolean deactivatableByUser) {
        this.deactivatableByUser = deactivatableByUser;
    }

    public String getName() {
        return name;
    }

    public List<String> getPackages() {
        return packages;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isDeactivatableByUser() {
        return deactivatableByUser;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public enum Status {
        @c_2("activatable")
        ACTIVATABLE,
        @c_2("active")
        ACTIVE,
        @c_2("notactivatable")
        NOTACTIVATABLE,
        @c_2("activating")
        ACTIVATING
    }
}
