package com.altarel.IMP.stickeredphotoeditor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The layout of a stickered photo: its aspect ratio and its single cell. Written to and read from
 * the story's saved theme (the cell's photo is saved apart, by id).
 */
public class PhotoLayout {

    private final float aspectRatio;
    private final LayoutCell cell = new LayoutCell();

    public PhotoLayout(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public PhotoLayout(PhotoLayout other) {
        this.aspectRatio = other.aspectRatio;
        cell.item = other.cell.item;
        cell.setBounds(other.cell.x, other.cell.y, other.cell.width, other.cell.height);
        cell.zoom = other.cell.zoom;
        cell.centerX = other.cell.centerX;
        cell.centerY = other.cell.centerY;
    }

    public PhotoLayout(ObjectInputStream in) throws IOException {
        this.aspectRatio = in.readFloat();
        cell.setBounds(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        cell.zoom = in.readFloat();
        cell.centerX = in.readFloat();
        cell.centerY = in.readFloat();
    }

    public LayoutCell getCell() {
        return cell;
    }

    public void writeTo(ObjectOutputStream out) throws IOException {
        out.writeFloat(aspectRatio);
        out.writeDouble(cell.x);
        out.writeDouble(cell.y);
        out.writeDouble(cell.width);
        out.writeDouble(cell.height);
        out.writeFloat(cell.zoom);
        out.writeFloat(cell.centerX);
        out.writeFloat(cell.centerY);
    }
}
