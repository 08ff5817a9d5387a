/*
 * Holds one sync source's settings and writes them to, or reads them from, a data stream in a
 * fixed field order. The two public paths are the constructor and setters, or deserialize over an
 * existing instance. deserialize replaces every field except the anchor object, which it can only
 * fill if one was set beforehand.
 */
package com.gallavio.sync;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sync.SyncAnchor;

/**
 * The settings of a sync source: its name, content type and remote URI, the encoding and sync mode
 * it syncs with, its anchor and the largest item it accepts. Kept between runs through
 * serialize and deserialize.
 */
public class SourceConfig {

    private String name;
    private String type;
    private String remoteUri;
    private String encoding;
    private int syncMode;
    /**
     * -1 stays the value until setMaxItemSize is called; it is written and read back unchanged.
     */
    private long maxItemSize = -1;
    private SyncAnchor syncAnchor;

    public SourceConfig(String name, String type, String remoteUri) {
        this.name = name;
        this.type = type;
        this.remoteUri = remoteUri;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void setMaxItemSize(long maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public SyncAnchor getSyncAnchor() {
        return syncAnchor;
    }

    public void setSyncAnchor(SyncAnchor syncAnchor) {
        this.syncAnchor = syncAnchor;
    }

    /**
     * The write order here must match the read order in deserialize exactly. writeUTF throws on
     * null, so name, type and remoteUri must be non-null, while a null encoding or anchor is
     * written as "".
     */
    public void serialize(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(type);
        out.writeUTF(remoteUri);
        out.writeUTF(encoding == null ? "" : encoding);
        out.writeInt(syncMode);
        out.writeLong(maxItemSize);
        out.writeUTF(syncAnchor == null ? "" : syncAnchor.toAnchorString());
    }

    public void deserialize(DataInputStream in) throws IOException {
        name = in.readUTF();
        type = in.readUTF();
        remoteUri = in.readUTF();
        // A null encoding comes back as "", not null.
        encoding = in.readUTF();
        syncMode = in.readInt();
        maxItemSize = in.readLong();
        String anchor = in.readUTF();
        // The anchor text is applied only to an anchor object already set on this instance;
        // otherwise it is read and dropped, and an empty string leaves the anchor untouched.
        if (syncAnchor != null && !anchor.isEmpty()) {
            syncAnchor.parseAnchor(anchor);
        }
    }
}
