/*
 * Gson model for a rectangle given by its upper-left and lower-right corner points, read from the
 * JSON keys upperleft and lowerright. The fields are marked @Expose, so they are still included
 * when Gson is built to skip fields without that annotation.
 */
package com.gallavio.label.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Boundary implements Serializable {

    @Expose
    @SerializedName("lowerright")
    private Point lowerright;

    @Expose
    @SerializedName("upperleft")
    private Point upperleft;

    public Point getLowerright() {
        return lowerright;
    }

    public Point getUpperleft() {
        return upperleft;
    }

    public void setLowerright(Point lowerright) {
        this.lowerright = lowerright;
    }

    public void setUpperleft(Point upperleft) {
        this.upperleft = upperleft;
    }

}
