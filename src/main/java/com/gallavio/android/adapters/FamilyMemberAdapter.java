/*
 * Lists family members as rows, each freshly inflated from singlefamilymember and filled with the
 * member's name, picture, owner marker and, for the current user only, an action menu. Pictures
 * load asynchronously: the current user's from the profile thumbnail, others' from the label
 * member picture loader for this familyId. A default drawable is used when a source completes
 * empty, and each result is applied on the main thread. The menu's single handled item opens the
 * edit-profile screen, but only when the sync manager reports a connection.
 */
package com.gallavio.android.adapters;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;

import app.screen.ScreenNavigator;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelMemberPictureLoader;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;
import family.FamilyMember;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import schedulers.MainThreadScheduler;

import java.util.List;

public class FamilyMemberAdapter extends BaseAdapter {

    /**
     * Held by reference and read by position in getCount, getItem and getView.
     */
    private final List<? extends FamilyMember> members;
    /**
     * Passed to the picture loader for every member other than the current user.
     */
    private final String familyId;

    public FamilyMemberAdapter(List<? extends FamilyMember> members, String familyId) {
        this.members = members;
        this.familyId = familyId;
    }

    private View bindView(View view, FamilyMember member) {
        TextView memberName = view.findViewById(R.id.familymember_singlemember_name);
        ImageView memberImage = view.findViewById(R.id.familymember_singlemember_image);
        View ownerIcon = view.findViewById(R.id.familymember_singlemember_owner);

        // member.toString() serves as the display name; an empty one falls back to
        // FamilyMember.defaultName().
        if (StringUtils.isNotEmpty(member.toString())) {
            memberName.setText(member.toString());
        } else {
            memberName.setText(FamilyMember.defaultName());
        }

        if (isCurrentUser(member)) {
            // switchIfEmpty supplies the default icon only when the thumbnail Maybe completes
            // without a value. An error goes to LOG_ERROR and sets no drawable.
            new ProfileHelper().getProfileThumbnail()
                    .switchIfEmpty(
                            Maybe.just(
                                    memberImage.getContext().getResources().getDrawable(R.drawable.ic_familymember)
                            )
                    )
                    .observeOn(MainThreadScheduler.mainThread())
                    .subscribe(
                            drawable -> memberImage.setImageDrawable(drawable),
                            RxUtils.LOG_ERROR
                    );
        } else {
            // Same fallback pattern as above, but the source is a Flowable, so each emitted
            // picture replaces the drawable set before it.
            LabelMemberPictureLoader.create()
                    .getMemberPicture(familyId, member)
                    .switchIfEmpty(
                            Flowable.just(
                                    memberImage.getContext().getResources().getDrawable(R.drawable.ic_familymember)
                            )
                    )
                    .observeOn(MainThreadScheduler.mainThread())
                    .subscribe(
                            drawable -> memberImage.setImageDrawable(drawable),
                            RxUtils.LOG_ERROR
                    );
        }

        if (member.isLabelOwner()) {
            ownerIcon.setVisibility(View.VISIBLE);
        } else {
            ownerIcon.setVisibility(View.GONE);
        }

        ActionMenuView menuView = view.findViewById(R.id.familymember_singlemember_menu);
        setupMenu(menuView, member);

        return view;
    }

    private View inflateItemView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(R.layout.singlefamilymember, parent, false);
    }

    private void setupMenu(ActionMenuView menuView, FamilyMember member) {
        // Rows of other members get nothing inflated, leaving their menu view as the layout
        // created it.
        if (!isCurrentUser(member)) {
            return;
        }
        MenuBuilder.Callback listener = createMenuListener();
        ActionMenuBuilder.inflateMenu(
                menuView,
                menuView.getContext(),
                listener,
                R.menu.menu_member_me);
    }

    private MenuBuilder.Callback createMenuListener() {
        return new MenuBuilder.Callback() {

            private void openEditProfile() {
                ScreenNavigator screenNavigator = Controller.getInstance().getSyncManager();
                // Navigation happens only when isConnectedOrToast returns true; otherwise nothing
                // opens.
                if (screenNavigator.isConnectedOrToast()) {
                    screenNavigator.showScreenById(
                            Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID);
                }
            }

            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // Returning false for any other item id leaves it unhandled by this callback.
                if (item.getItemId() != R.id.menuid_member_me_edit_profile) {
                    return false;
                }
                openEditProfile();
                return true;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
                // do nothing
            }
        };
    }

    private boolean isCurrentUser(FamilyMember member) {
        // Compares against the profile model's user id on each call; member.getUserId() must not
        // be null, since equals is invoked on it.
        return member.getUserId().equals(Controller.getInstance().getConfiguration().getProfileModel().getUserId());
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it names a slot in the list rather than a member.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused: every call inflates a new row and starts new picture loads.
        return bindView(inflateItemView(parent), members.get(position));
    }
}
