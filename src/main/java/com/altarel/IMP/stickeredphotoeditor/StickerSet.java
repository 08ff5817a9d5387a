package com.altarel.IMP.stickeredphotoeditor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The stickers put on a stickered photo, by sticker id, in the order they were put on. Written to
 * and read from the story's saved theme.
 */
public class StickerSet {

    private final List<String> stickerIds = new ArrayList<>();

    public StickerSet() {
    }

    public StickerSet(StickerSet other) {
        stickerIds.addAll(other.stickerIds);
    }

    public StickerSet(ObjectInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            stickerIds.add(in.readUTF());
        }
    }

    public void writeTo(ObjectOutputStream out) throws IOException {
        out.writeInt(stickerIds.size());
        for (String id : stickerIds) {
            out.writeUTF(id);
        }
    }
}
