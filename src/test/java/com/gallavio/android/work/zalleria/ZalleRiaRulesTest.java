/*
 * Each case builds a stub profile whose editable state never changes, wraps it with the app's
 * customization into the default invitation customization, and pushes one list of addresses
 * through the visibility transformer to read its first answer. The cases cover the four editable
 * states named here against empty, valid-only and mixed lists, so a change to the state gate or to
 * the address check fails its own assertion.
 */
package com.gallavio.android.work.zalleria;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;

import app.zalleria.DefaultZalleRiaCustomization;
import app.zalleria.ZalleRiaVisibility;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.dal.profile.EditableState;
import com.gallavio.dal.profile.ProfileFieldsSource;
import com.gallavio.profile.model.Email;

import io.reactivex.Observable;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Who gets the email invitation (ZalleRiaVisibility with the app's customization): users without an
 * address or with one still to validate, and only while their profile may be edited.
 */
@RunWith(RobolectricTestRunner.class)
public class ZalleRiaRulesTest {

    /**
     * Shared fixtures that the lists below combine: one address already validated and one still
     * awaiting validation.
     */
    private static final Email VALID = new Email("a@example.com", Email.Status.VALID, true);
    private static final Email PENDING = new Email("b@example.com", Email.Status.NOT_YET_VALIDATED, false);

    @Test
    public void usersWithoutAValidatedAddressAreInvited() {
        assertEquals(true, invited(EditableState.EDITABLE, List.of()));
        // A pending address still invites even beside a valid one, and NOT_SUPPORTED passes the
        // state gate here, unlike UNKNOWN below.
        assertEquals(true, invited(EditableState.NOT_SUPPORTED, List.of(VALID, PENDING)));
    }

    @Test
    public void usersWhoseAddressesAreValidAreNotInvited() {
        assertEquals(false, invited(EditableState.EDITABLE, List.of(VALID)));
    }

    @Test
    public void aProfileThatCannotBeEditedIsNeverInvited() {
        assertEquals(false, invited(EditableState.UNEDITABLE, List.of()));
        // The state gate wins over the addresses: a pending address is not enough when the
        // editable state is UNKNOWN.
        assertEquals(false, invited(EditableState.UNKNOWN, List.of(PENDING)));
    }

    private static boolean invited(EditableState state, List<Email> emails) {
        // The stub's refresh does nothing, so the state passed in is the only one the
        // customization can ever read.
        ProfileFieldsSource profile = new ProfileFieldsSource() {
            @Override
            public EditableState getEditableState() {
                return state;
            }

            @Override
            public void refresh() {
            }
        };
        DefaultZalleRiaCustomization customization = new DefaultZalleRiaCustomization(
                new AndroidCustomization(ApplicationProvider.getApplicationContext()), profile);
        // Observable.just emits the single list, so blockingFirst returns the transformer's
        // verdict for exactly that list.
        return Observable.just(emails)
                .compose(ZalleRiaVisibility.Companion.createVisibilityTransformer(customization))
                .blockingFirst();
    }
}
