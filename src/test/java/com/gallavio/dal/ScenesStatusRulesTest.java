package com.gallavio.dal;

import static org.junit.Assert.assertEquals;

import com.gallavio.features.model.Feature;
import com.gallavio.testsupport.SignedInApp;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The scenes status the search suggestions' scenes row follows: a server from 20.0.1 on decides it
 * by the user's "tagging" feature, and a user without one gets NOTACTIVATABLE (the row stays
 * hidden). (An older server reports ACTIVE with no lookup: SearchSuggestionsTest.)
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ScenesStatusRulesTest {

    @Test
    public void aNewServerWithoutTheUsersTaggingFeatureMakesScenesNotActivatable() throws Exception {
        SignedInApp.startWorkManager();
        SignedInApp.startServer().featuresNotHeld.add("tagging");
        try (SignedInApp app = SignedInApp.signIn("scenes")) {
            assertEquals(Feature.Status.NOTACTIVATABLE,
                    new ScenesStatusProvider().getScenesStatus().timeout(10, TimeUnit.SECONDS).blockingFirst());
        }
    }
}
