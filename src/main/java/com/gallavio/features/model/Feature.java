/*
 * A Gson-mapped description of a feature: its name, package names, activation status and whether
 * the user may deactivate it.
 */
package com.gallavio.features.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Feature implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("packages")
    private List<String> packages;

    @SerializedName("status")
    private Status status;

    /**
     * Has no setter, so it is set only through the constructor or by Gson from
     * "deactivatablebyuser".
     */
    @SerializedName("deactivatablebyuser")
    private boolean deactivatableByUser;

    /**
     * Gson uses this constructor, so deactivatableByUser stays false when the JSON field is
     * missing.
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

    /**
     * Maps the lowercase JSON strings; with Gson's default enum handling, a value not listed here
     * makes status null.
     */
    public enum Status {
        @SerializedName("activatable")
        ACTIVATABLE,
        @SerializedName("active")
        ACTIVE,
        @SerializedName("notactivatable")
        NOTACTIVATABLE,
        @SerializedName("activating")
        ACTIVATING
    }
}
