/*
 * Feeds a list view with three kinds of family entries: members, pending invitations and an invite
 * action row. getView inflates a layout for the item's type only when no recycled view is given,
 * then bindView fills it and attaches an overflow menu. The menu's entries depend on whether the
 * current user owns the family and whether the row is that user. Menu choices check connectivity,
 * start background tasks to remove users or invitations or to resend invitations, and report the
 * outcome with toasts. Taps on the invite action row are pushed through a subject that callers
 * observe via getClicks.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;

import app.family.InviteFamilyTask;
import app.family.RemoveInviteTask;
import app.family.RemoveUserTask;
import app.family.TaskCallback;

import app.family.storage.FamilyModel;

import app.platform.ServiceLocator;

import com.gallavio.android.ContactUtil;
import com.gallavio.android.adapters.ActionMenuBuilder;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import app.screen.ScreenNavigator;
import app.screen.ScreenView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import messages.MessageLookup;

public class FamilyMembersAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; getCount, getItem and getView read it directly, so changes
     * made by the caller show up only after notifyDataSetChanged.
     */
    private Vector<FamilyModel.FamilyItem> items;
    /**
     * We need an activity to display the alert dialogs
     */
    private ScreenView listener;
    /**
     * True when the list holds a member who is both the family owner and the current user. It is
     * computed once in the constructor, so it does not follow later changes to the list, and it
     * decides which menus are shown.
     */
    private boolean isOwner;
    /**
     * Receives each tap on the invite action row; callers see it only through getClicks.
     */
    private PublishSubject<Object> clicks;

    public FamilyMembersAdapter(
            Vector<FamilyModel.FamilyItem> items, ScreenView listener) {
        this.items = items;
        this.listener = listener;
        this.clicks = PublishSubject.create();
        // Only type 0 items are cast to Member here, so invites and the action row are skipped
        // while looking for the owner.
        for(FamilyModel.FamilyItem item : items) {
            // type 0 is a family member
            if (item.getType() == 0){
                FamilyModel.Member member = (FamilyModel.Member) item;
                if (member.isOwner() && FamilyHelper.isCurrentUser(member)){
                    isOwner = true;
                }
            }
        }
    }

    /**
     * Only the title is set here; the row's click handling is attached once when the layout is
     * inflated.
     */
    private void bindInviteAction(View view) {
        TextView textView = view.findViewById(R.id.family_invite_member_title);
        textView.setText(R.string.family_invite_member_action);
    }

    private void bindInvitedMember(View view, FamilyModel.Invite item) {
        TextView nameTextView = view.findViewById(R.id.invitefamilymember_cardview_name);
        TextView statusTextView = view.findViewById(R.id.invitefamilymember_cardview_status);
        // Shows the contact name for the invited address when one is found, falling back to the
        // address itself.
        String entryName =
                ContactUtil.getDisplayNameOrDefault(view.getContext(), item.getEmail(), item.getEmail());
        nameTextView.setText(entryName);
        statusTextView.setText(item.getStatusText());
    }

    private void bindMember(View view, FamilyModel.Member item) {
        TextView nameTextView = view.findViewById(R.id.familymember_singlemember_name);
        ImageView iconImageView = view.findViewById(R.id.familymember_singlemember_image);
        View ownerView = view.findViewById(R.id.familymember_singlemember_owner);
        String entryName = item.getName();
        nameTextView.setText(entryName);
        // getMemberPicturePath creates the picture folder before the path is built and read.
        Drawable bitmap = BitmapDrawable.createFromPath(
                FamilyHelper.getMemberPicturePath(item.getPictureId()));
        // createFromPath yields null when the file is missing or can't be decoded, so members
        // without a stored picture get the default account icon.
        if (bitmap != null) {
            iconImageView.setImageDrawable(bitmap);
        } else {
            iconImageView.setImageDrawable(iconImageView.getContext().getResources().getDrawable(
                    R.drawable.ic_defaultaccount));
        }
        // Visibility is set in both branches because a recycled view may still carry the previous
        // row's owner badge.
        if (item.isOwner()){
            ownerView.setVisibility(View.VISIBLE);
        } else {
            ownerView.setVisibility(View.GONE);
        }
    }

    private View bindView(View view, final FamilyModel.FamilyItem item) {
        // Only invite and member rows use this menu view; the invite action row leaves it
        // untouched.
        ActionMenuView actionView = view.findViewById(R.id.familymember_singlemember_menu);
        // 1: invited member, 2: invite action, anything else: member
        switch (item.getType()){
            case 1:{
                final FamilyModel.Invite invite = (FamilyModel.Invite) item;
                bindInvitedMember(view, invite);
                showInviteMenu(actionView, invite);
                break;
            }
            case 2:
                bindInviteAction(view);
                break;
            // Any type other than 1 or 2 is treated as a member, so such an item must really be a
            // Member or the cast fails.
            default: {
                final FamilyModel.Member member = (FamilyModel.Member) item;
                bindMember(view, member);
                showMemberMenu(actionView, member);
            }
        }

        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Item types double as view types, so each must be 0, 1 or 2 to stay within getViewTypeCount;
     * the list view recycles views per type using these values.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled view comes from the same view type, so it already has the layout bindView
        // expects. Either way the view is rebound, because a recycled view still shows the
        // previous item's data.
        if (convertView == null) {
            view = createViewForType(getItemViewType(position), parent);
        } else {
            view = convertView;
        }

        FamilyModel.FamilyItem item = getItem(position);

        view = bindView(view, item);

        return view;
    }

    /**
     * Must stay in step with the switch in bindView, which looks up views that only exist in the
     * layout chosen here.
     */
    private View createViewForType(int viewTypeId, ViewGroup parent){
        View view;
        // 1: invited member, 2: invite action, anything else: member
        switch (viewTypeId){
            case 1:{
                view = inflateInvitedMemberView(parent);
                break;
            }
            case 2:{
                view = inflateInviteMemberView(parent);
                break;
            }
            default: {
                view = inflateMemberView(parent);
            }

        }
        return view;
    }

    private View inflateMemberView(ViewGroup parent){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The parent is passed only for layout parameters and the view is not attached, since the
        // list view adds the returned view itself.
        return inflater.inflate(R.layout.singlefamilymember, parent, false);
    }

    private View inflateInvitedMemberView(ViewGroup parent){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(R.layout.singleinvitefamilymember, parent, false);
    }

    private View inflateInviteMemberView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(
                R.layout.single_family_invite_member, parent, false
        );
        // Attached at inflation rather than in bindView, so a recycled row keeps this single
        // listener and binding adds no extra ones.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emitClick(view);
            }
        });
        return view;
    }

    /**
     * Returned as an Observable so subscribers can only listen; each value is the tapped row view.
     * A PublishSubject does not replay, so taps made before subscribing are not delivered.
     */
    public Observable<Object> getClicks() {
        return clicks;
    }

    @Override
    public FamilyModel.FamilyItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a different item once the list changes.
        return position;
    }

    /**
     * Builds the callback for one member row's menu around that row's member and context. Menu ids
     * other than remove and edit profile return false, leaving them unhandled.
     */
    private MenuBuilder.Callback createMemberMenuListener(final FamilyModel.Member member, final Context context) {

        return new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                boolean result = false;
                switch(item.getItemId()) {
                    case R.id.menuid_familymember_remove: {
                        confirmRemoveMember(member);
                        result = true;
                        break;
                    }
                    case R.id.menuid_member_me_edit_profile: {
                        openEditProfile();
                        result = true;
                        break;
                    }
                }

                return result;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }

            // Shows a short no-connection toast when offline; every caller stops on false.
            private boolean checkConnection() {
                boolean connected = isConnected();
                if(!connected) {
                    Toast.makeText(context,
                            R.string.no_connection_toast,
                            Toast.LENGTH_SHORT).show();
                }

                return connected;
            }

            // The outcome arrives through RemoveMemberListener, which only shows a toast; the list
            // itself is not changed here.
            private void removeMember(String userId) {
                new RemoveUserTask(
                        context, new RemoveMemberListener(context)).execute(new String[]{userId});
            }

            // Uses the navigator's own connectivity check and toast rather than checkConnection.
            private void openEditProfile() {
                ScreenNavigator screenNavigator =
                        Controller.getInstance().getSyncManager();
                if (screenNavigator.isConnectedOrToast()) {
                    screenNavigator.showScreenById(
                            Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID);
                }
            }

            // Asks for confirmation before removing. The dialog text comes from the message lookup
            // with ${USER} replaced by the member's name; for example, the template "Remove
            // ${USER}?" for member Ann gives "Remove Ann?". Only the remove action starts the
            // task, and the cancel action does nothing.
            private void confirmRemoveMember(FamilyModel.Member member) {
                if(!checkConnection()) {
                    return;
                }

                Controller controller = Controller.getInstance();
                MessageLookup messageLookup = controller.getSourceManager();
                String messageStr =
                        messageLookup.getStringByName("family_remove_user_dialog_message");
                String message =
                        StringUtils.replaceAll(messageStr, "${USER}", member.getName());

                String removeMessage =
                        messageLookup.getStringByName(
                                "family_remove_user_dialog_message_remove_button_text"
                        );
                String cancelMessage =
                        messageLookup.getStringByName(
                                "family_remove_user_dialog_message_cancel_button_text"
                        );

                controller.getSyncManager().showThreeButtonDialog(
                        listener,
                        message,
                        new Runnable() {
                            @Override
                            public void run() {
                                removeMember(member.getPictureId());
                            }
                        },
                        removeMessage,
                        new Runnable() {
                            @Override
                            public void run() {

                            }
                        },
                        cancelMessage,
                        0L
                );
            }
        };
    }

    /**
     * Invite rows offer remove and resend, both keyed by the invitation's email address; other ids
     * return false.
     */
    private MenuBuilder.Callback createInviteMenuListener(final FamilyModel.Invite invite, final Context context) {

        return new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.menuid_familyinvite_remove: {
                        removeInvitation(invite.getEmail());
                        return true;
                    }
                    case R.id.menuid_familyinvite_resend: {
                        resendInvitation(invite.getEmail());
                        return true;
                    }
                    default: {
                        return false;
                    }

                }
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }

            private boolean checkConnection() {
                boolean connected = isConnected();
                if(!connected) {
                    Toast.makeText(context,
                            R.string.no_connection_toast,
                            Toast.LENGTH_SHORT).show();
                }

                return connected;
            }

            // Resending reuses the invite task for the same address, and the connectivity check
            // comes first so no task starts offline.
            private void resendInvitation(String address) {
                if(!checkConnection()) {
                    return;
                }

                new InviteFamilyTask(
                    context, new ResendInvitationListener(context)).execute(new String[]{address});
            }

            private void removeInvitation(String address) {
                if(!checkConnection()) {
                    return;
                }
                new RemoveInviteTask(
                        context, new RemoveInvitationListener(context)
                ).execute(new String[]{address});
            }
        };
    }

    /**
     * Both menu types read connectivity from the same global feature flags.
     */
    private boolean isConnected() {
        return ServiceLocator.getFeatureFlags().isConnected();
    }

    private void emitClick(View view) {
        clicks.onNext(view);
    }

    /**
     * Only the family owner gets the invite menu; for anyone else nothing is inflated.
     */
    private void showInviteMenu(ActionMenuView buttons, FamilyModel.Invite invite) {
        if (!isOwner){
            return;
        }
        List<Integer> menuFiles = new ArrayList<>();
        Context context = buttons.getContext();
        MenuBuilder.Callback listener = createInviteMenuListener(invite, context);
        ActionMenuBuilder.inflateMenu(
                buttons, context, listener, R.menu.menu_familyitem_invite
        );
    }

    /**
     * Picks menu resources by role. An owner sees the removal menu on other members, the current
     * user sees the profile menu on their own row, and an owner's own row therefore gets only the
     * profile menu. A non-owner viewing another member gets no menu, so nothing is inflated.
     */
    private void showMemberMenu(ActionMenuView buttons, FamilyModel.Member member) {
        List<Integer> menuFiles = new ArrayList<>();
        boolean isMe = FamilyHelper.isCurrentUser(member);

        if (isOwner && !isMe){
            menuFiles.add(R.menu.menu_familyitem_member);
        }
        if (isMe){
            menuFiles.add(R.menu.menu_member_me);
        }
        if (menuFiles.isEmpty()){
            return;
        }
        Context context = buttons.getContext();
        MenuBuilder.Callback listener = createMemberMenuListener(member, context);
        ActionMenuBuilder.inflateMenu(
                buttons, context, listener, menuFiles.toArray(new Integer[menuFiles.size()])
        );
    }

    /**
     * All three task listeners follow one pattern: a long toast with the task's error text, or a
     * short success toast from a string resource.
     */
    private class RemoveMemberListener implements TaskCallback {

        final Context context;

        public RemoveMemberListener(Context context) {
            this.context = context;
        }

        @Override
        public void onError(String error) {

            Toast.makeText(context,
                    error,
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess() {
            Toast.makeText(context,
                    R.string.family_remove_user_successful,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private class ResendInvitationListener implements TaskCallback {

        final Context context;

        public ResendInvitationListener(Context context) {
            this.context = context;
        }

        @Override
        public void onError(String error) {

            Toast.makeText(context,
                    error,
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess() {
            Toast.makeText(context,
                    context.getResources().getString(R.string.family_resend_invitation_successful),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private class RemoveInvitationListener implements TaskCallback {

        final Context context;

        public RemoveInvitationListener(Context context) {
            this.context = context;
        }

        @Override
        public void onError(String error) {

            Toast.makeText(context,
                    error,
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess() {
            Toast.makeText(context,
                    context.getResources().getString(R.string.family_remove_invitation_successful),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
