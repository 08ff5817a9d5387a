/*
 * Sticker overlay whose stream form is the base overlay state followed by the sticker's name;
 * reading it back looks the sticker up by name in StickerLibrary.
 */
package com.altarel.IMP.stickeredphotoeditor;

import com.altarel.IMP.activity.photocollageeditor.StickerLibrary;
import com.altarel.realtimes.Sticker;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class StickerOverlay extends StickeredPhotoOverlay {

    private Sticker sticker;
    
    public StickerOverlay(Sticker path) {
        sticker = path;
    }
    
    @Override
    void writeToStream(ObjectOutput out) throws IOException {
        super.writeToStream(out);
        out.writeUTF(sticker.getName());
    }
    
    @Override
    public Type getType() {
        return Type.STICKER;
    }

    public Sticker getSticker() {
        return sticker;
    }
    
    /**
     * Must read in the same order writeToStream writes: base fields first, then the UTF name.
     */
    StickerOverlay(ObjectInput in) throws IOException {
        super(in);
        String path = in.readUTF();
        sticker = StickerLibrary.findByName(path);
    }
}
