/*
 * Offers a cancellable action that calls showCreateBlog on the controller's source state. The
 * action is enabled only while the BLOGPOST server feature is on and no blog is recorded as
 * existing.
 */
package com.gallavio.client.controller;

import com.gallavio.dal.BlogExistenceStore;

public class BlogPostController extends CancellableController {

    public BlogPostController(Controller controller) {
        // The action shows the create-blog notification.
        super(controller, new Action(() -> clearBlogCache(controller)));
    }

    private static void clearBlogCache(Controller controller) {
        controller.getSourceState().showCreateBlog();
    }

    @Override
    public boolean isEnabled() {
        return FeatureEnabledChecker.isFeatureEnabled(ServerCaps.Feature.BLOGPOST) && !BlogExistenceStore.getInstance().isBlogExists();
    }
}
