/*
 * Fetches sticker categories on the calling thread and passes them, with their expiry time, to the
 * callback. On failure the callback gets an empty list and expiry 0.
 */
package com.altarel.IMP.stickers.network;

import com.altarel.IMP.stickers.model.StickerCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class CategoryLoader {

    public interface CategoryCallback {
        void onLoaded(List<StickerCategory> categories, long expiryDate);
    }

    public void loadCategories(CategoryCallback callback) {
        // Runs each command inline on the caller's thread.
        Executor uiExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };

        StickerApiClient client = new StickerApiClient(uiExecutor);
        ArrayList<StickerCategory> categories = new ArrayList<>();
        long expiryDate = client.fetchCategories(categories);

        callback.onLoaded(categories, expiryDate);
    }
}
