/*
 * Shows the user's blog: cover, tagline, author line and a two-column staggered grid of posts,
 * plus empty, no-connection, no-post and private-warning panels. User actions are pushed as
 * intents into a PublishSubject that onStart binds to a BlogListPostPresenter. Its view states are
 * drawn on the main thread by renderState, and its one-off effects (a save error or a share link)
 * by handleSaveResult. Creating a post, editing the cover, name or tagline, and the first-time
 * setup wizard leave through pickers, dialogs or activities and return through onActivityResult or
 * dialog callbacks, where they become further intents. The wizard is a StepFlow whose steps share
 * a data map that createBlog reads when the flow completes.
 */
package com.gallavio.ui.blog.listpost;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.analytics.AnalyticsHolder;

import analytics.monitor.AnalyticsExtras;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.activities.BaseFragment;
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity;
import com.gallavio.android.source.media.gallery.ItemSpacingDecoration;
import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ToastHelper;
import com.gallavio.domain.service.UploadContentStatusProvider;
import com.gallavio.domain.service.ImageLoadOptions;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.ThumbnailUrlSource;
import com.gallavio.platform.DialogManager;
import com.gallavio.ui.blog.detailpost.DetailBlogPostActivity;
import com.gallavio.ui.blog.listpost.BlogListPostPresenter.BlogListEffect;
import com.gallavio.ui.blog.listpost.BlogListPostPresenter.BlogListIntent;
import com.gallavio.ui.blog.listpost.BlogListPostPresenter.BlogListIntent.LoadAllBlogInfoIntent;
import com.gallavio.ui.blog.listpost.BlogListPostPresenter.BlogListIntent.LoadMorePostsIntent;
import com.gallavio.ui.blog.listpost.BlogListPostPresenter.BlogListIntent.RefreshPostsListIntent;
import com.gallavio.ui.blog.listpost.BlogListPostPresenter.BlogListIntent.SaveBlogInfoIntent;
import com.gallavio.ui.blog.listpost.BlogListPostPresenter.BlogListIntent.ShareBlogIntent;
import com.gallavio.ui.blog.listpost.BlogListPostPresenter.BlogListViewState;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import app.ui.ActivityLauncher;
import app.ui.StepFlow;

import androidx.core.graphics.ColorUtils;

import io.reactivex.subjects.PublishSubject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import app.mvi.ViewModels;

import app.platform.FeatureFlags;
import app.platform.ServiceLocator;

import postlist.PostsAdapter;

import app.ui.recycler.EndlessScrollListener;
import app.ui.recycler.RecyclerZoomListener;

import schedulers.MainThreadScheduler;

import app.screen.ScreenNavigator;

import app.wiring.AppFactory;

public class BlogPostListFragment extends BaseFragment {

    private static final String TAG_LOG = "BlogPostListFragment";

    private RelativeLayout coverLayout;
    private Button setupButton;
    private LinearLayout privateWarningLayout;

    private RecyclerView postsList;
    /**
     * Built lazily by setupList and reset to null in onCreateView, so each new view hierarchy gets
     * its own adapter on the first state that has posts.
     */
    private PostsAdapter adapter;

    /**
     * Stream of intents for the presenter; recreated in every onStart, so nothing may emit on it
     * before the first onStart (onConfirm checks for null for this reason).
     */
    private PublishSubject<BlogListIntent> actions;
    private BlogListPostPresenter viewModel;

    private ImageView coverImage;

    private TextView taglineView;

    private TextView authorNameView;

    private ImageView authorPictureView;

    /**
     * Exists only once setupList has run; until then configuration changes are not forwarded to
     * it.
     */
    private RecyclerZoomListener mosaicHelper;

    private LinearLayout emptyView;

    private LinearLayout noConnectionView;

    private LinearLayout noPostView;

    /**
     * Starts at 2000 and is overwritten by the client description limit of every rendered state;
     * it is passed to every DetailBlogPostActivity.Config built here.
     */
    private int pageSize = 2000;

    /**
     * Copied from each rendered state; read by onCreateOptionsMenu and by updatePrivateWarning.
     */
    private boolean isPublic = false;

    /**
     * Cleared when the user dismisses the warning, after which updatePrivateWarning keeps it
     * hidden for the rest of this fragment instance.
     */
    private boolean showPrivateWarning = true;

    /**
     * Created only when the layout has a setup button; every activity result is forwarded to it.
     */
    private StepFlow wizard;

    private ScreenNavigator connectionChecker;
    private ImageLoader imageLoader;
    private ThumbnailUrlSource urlHelper;

    private DialogManager dialogs;
    private ActivityLauncher activityLauncher;

    private UploadContentStatusProvider galleryHelper;

    private FeatureFlags featureFlags;

    /**
     * Every result goes to the wizard first; the wizard steps use request codes 904 to 907, which
     * none of the branches below handle, so their results are processed only there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forward the result to the wizard
        wizard.onActivityResult(requestCode, resultCode, data);

        // Code 8 is the share chooser started by shareLink; its result needs no handling.
        if (requestCode == 8) {
            // Nothing to do when the share chooser returns
        } else if (requestCode == 900) {
            // The user has picked the item for a new post. At this point open the editor.
            if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                // Only the first guid is used because every picker opened here is configured for a
                // single item; a missing or empty array ends the method without opening the
                // editor.
                String[] guids = data.getExtras().getStringArray("AndroidPickItemsFromSource_guids");
                if (guids == null || guids.length == 0) {
                    return;
                }
                // The result of this editor comes back with code 901, handled in the next branch,
                // so creating a post is a two-step round trip: picker (900) then editor (901).
                DetailBlogPostActivity.Config config = new DetailBlogPostActivity.Config(guids[0], pageSize);
                Intent intent = DetailBlogPostActivity.createIntent(getContext(), config);
                startActivityForResult(intent, 901);
            }
        } else if (requestCode == 901) {
            // A new post was created, refresh the list
            if (resultCode == Activity.RESULT_OK) {
                Log.debug(TAG_LOG, () -> postAddedNotice());
                // Asks the presenter to reload the list and jumps to the top, where a newly
                // created post is expected to appear.
                actions.onNext(RefreshPostsListIntent.INSTANCE);
                postsList.scrollToPosition(0);
                // Tracks the types of whichever post is first in the adapter at this moment; the
                // cast assumes the adapter's items are BlogPost instances.
                if (adapter != null && adapter.getItemCount() > 0) {
                    trackPostTypes(Arrays.asList(((BlogPost) adapter.getItem(0)).getTypes()));
                }
            }
        } else if (requestCode == 902) {
            // Save the covers
            if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                String[] guids = data.getExtras().getStringArray("AndroidPickItemsFromSource_guids");
                if (guids == null || guids.length == 0) {
                    return;
                }
                // Only the cover id is set on a fresh Blog, so the save intent carries just that
                // change; the guid must parse as a long, otherwise Long.valueOf throws
                // NumberFormatException.
                Blog blog = new Blog();
                blog.setCoverid(Long.valueOf(guids[0]));
                actions.onNext(new SaveBlogInfoIntent(blog));
                Toast.makeText(getActivity(), R.string.blog_saving_blog, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 903) {
            // Save the new blog name
            if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                // Unlike the other edits, no save intent is sent here; all blog info is reloaded
                // so the renamed blog is shown.
                Log.debug(TAG_LOG, () -> blogNameSavingMessage());
                actions.onNext(LoadAllBlogInfoIntent.INSTANCE);
            }
        }
    }

    private static String postAddedNotice() {
        return "New blog post added. Going to update the posts list";
    }

    private static String blogNameSavingMessage() {
        return "Saving blog name";
    }

    /**
     * Sends one analytics event per type, each with the type as item and blog post as action; for
     * types ["a", "b"] two events are tracked, and a null or empty list tracks none.
     */
    private void trackPostTypes(List<String> types) {
        if (types != null && !types.isEmpty()) {
            for (String type : types) {
                AnalyticsExtras extras = new AnalyticsExtras();
                extras.putString(ExtraKey.ITEM, type);
                extras.putValue(ExtraKey.ACTION, ExtraValue.BLOG_POST);
                AnalyticsHolder.monitor.trackEvent(Event.BLOG_SCREEN_WITH_ACTION, extras);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mosaicHelper != null) {
            mosaicHelper.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Services are resolved here because onCreateView, onStart and the render methods use
        // them.
        initServices();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The "make it private" item is only offered for public blogs
        if (isPublic) {
            // Added with order 9 before the XML menu is inflated; since updateLayoutVisibility
            // invalidates the menu on every state, this item appears or disappears as isPublic
            // changes.
            MenuItem item = menu.add(0, R.id.menuid_makeitprivate, 9, getString(R.string.blog_makeitprivate));
            item.setIcon(R.drawable.ic_blog_make_private);
        }

        inflater.inflate(R.menu.menu_blogpostview, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blog_post_list, container, false);

        postsList = view.findViewById(R.id.rv_blog_posts);
        ViewCompat.setNestedScrollingEnabled(postsList, true);
        // A new list view needs its own adapter, so the list is set up again on the next state.
        adapter = null;

        coverImage = view.findViewById(R.id.blog_cover_image);
        taglineView = view.findViewById(R.id.blog_tagline);
        authorNameView = view.findViewById(R.id.blog_author_name_and_status);
        authorPictureView = view.findViewById(R.id.blog_author_picture);
        emptyView = view.findViewById(R.id.empty_view);
        noConnectionView = view.findViewById(R.id.blog_no_connection);
        noPostView = view.findViewById(R.id.no_post_view);
        coverLayout = view.findViewById(R.id.blog_cover_layout);
        setupButton = view.findViewById(R.id.setup_blog_button);
        privateWarningLayout = view.findViewById(R.id.blog_private_warning_layout);

        // An alpha of 80 out of 255 makes the accent colour translucent; the same colour is
        // applied to the top banner and to the warning button.
        int color = getResources().getColor(R.color.accent);
        color = ColorUtils.setAlphaComponent(color, 80);
        view.findViewById(R.id.topbanner).setBackgroundColor(color);
        View buttonBkgView = view.findViewById(R.id.blog_private_warning_button);
        buttonBkgView.setBackgroundColor(color);

        // Tapping the warning itself asks to make the blog public, while its button only dismisses
        // the warning.
        view.findViewById(R.id.blog_private_warning_layout).setOnClickListener(v -> onWarningLayoutClick(v));
        view.findViewById(R.id.blog_private_warning_button)
                .setOnClickListener((View v) -> onWarningDismissClick(view, v));

        // The wizard is only wired when the inflated layout contains the setup button.
        if (setupButton != null) {
            setupWizard();
        }

        // Button to create the first post when the blog has no posts
        Button button = view.findViewById(R.id.make_post_button_with_no_posts);
        if (button != null) {
            button.setOnClickListener(v -> onEmptyViewClick(v));
        }

        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
        // fragment.
        setHasOptionsMenu(true);

        // log the event
        AnalyticsHolder.monitor.trackEvent(Event.BLOG_SCREEN, null);
        return view;
    }

    private void onWarningLayoutClick(View i) {
        confirmMakePublic();
    }

    /**
     * Hides the warning and clears the flag so later renders do not show it again.
     */
    private void onWarningDismissClick(View view, View s) {
        LinearLayout privateWarningLayout = view.findViewById(R.id.blog_private_warning_layout);
        privateWarningLayout.setVisibility(View.GONE);
        showPrivateWarning = false;
    }

    private void confirmMakePublic() {
        ServiceLocator.getDialogManager().createDialog(getActivity(), null, getString(R.string.blog_makeitpublic_confirmation),
                getString(R.string.blogpost_ok_action), new Runnable() {
                    @Override
                    public void run() {
                        // The confirmed action sends a Blog whose only set field is the public
                        // flag; cancelling passes a null callback, so nothing is sent.
                        Blog blog = new Blog();
                        blog.setPublic(Boolean.TRUE);

                        actions.onNext(new SaveBlogInfoIntent(blog));
                    }
                }, getString(R.string.blogpost_cancel_action), null);
    }

    /**
     * Mirror of confirmMakePublic: on confirmation a Blog with only the public flag set to false
     * is saved.
     */
    private void confirmMakePrivate() {
        ServiceLocator.getDialogManager().createDialog(getActivity(), null, getString(R.string.blog_makeitprivate_confirmation),
                getString(R.string.blog_make_it_private_ok), new Runnable() {
                    @Override
                    public void run() {
                        Blog blog = new Blog();
                        blog.setPublic(Boolean.FALSE);

                        actions.onNext(new SaveBlogInfoIntent(blog));
                    }
                }, getString(R.string.blogpost_cancel_action), null);
    }

    private void onEmptyViewClick(View v) {
        openCreatePost();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter from the list when the fragment is destroyed.
        postsList.setAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; unknown ids return false so other handlers can process
        // them.
        switch (item.getItemId()) {
            case R.id.menuid_createpost:
                openCreatePost();
                return true;
            case R.id.menuid_makeitprivate:
                confirmMakePrivate();
                return true;
            case R.id.menuid_edit_blogcover:
                showEditCover();
                return true;
            case R.id.menuid_edit_blogname:
                showEditBlogName();
                return true;
            case R.id.menuid_edit_tagline:
                showEditTagline();
                return true;
            case R.id.menuid_share:
                actions.onNext(ShareBlogIntent.INSTANCE);
                return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // While loading or offline the items keep whatever visibility they already had.
        if (viewModel.getState().isLoading() || !featureFlags.isConnected()) {
            return;
        }
        // When no blog exists, every item, including the share and edit entries, is hidden;
        // otherwise all are shown.
        boolean blogDoesNotExist = !viewModel.getState().doesBlogExist();
        // Hide the menu when necessary
        for (int i = 0, size = menu.size(); i < size; i++) {
            menu.getItem(i).setVisible(!blogDoesNotExist);
        }
    }

    /**
     * Each step gets a result handler that records data from the returned Intent, a launcher that
     * starts the step, the request code its launcher uses, and a flag that only the first step
     * sets to true.
     */
    private void setupWizard() {
        StepFlow.Step step1 =
                new StepFlow.Step(
                        (data, result) -> trackIntroduceDone(data, result),
                        context -> showIntroduceYourself(context),
                        904,
                        true);

        StepFlow.Step step2 =
                new StepFlow.Step(
                        (data, result) -> trackCoverPicked(data, result),
                        context -> showPickCover(context),
                        907,
                        false);

        // The tagline step opens a dialog instead of an activity, so it has no request code (-1)
        // and advances itself by calling next from the dialog callbacks.
        StepFlow.Step step3 =
                new StepFlow.Step(
                        (data, result) -> trackTaglineStep(data, result),
                        context -> showTaglineStep(context),
                        -1,
                        false);

        StepFlow.Step step4 =
                new StepFlow.Step(
                        (data, result) -> trackFirstPostPicked(data, result),
                        context -> showPickFirstPost(context),
                        905,
                        false);

        StepFlow.Step step5 =
                new StepFlow.Step(
                        (data, result) -> trackFirstPostAdded(data, result),
                        context -> showAddFirstPost(context),
                        906,
                        false);

        // The first callback runs when the flow completes and builds the blog from the collected
        // data; the second only logs an abort. Steps run in the order they are added below.
        wizard = new StepFlow(data -> createBlog(data), data -> trackWizardAborted(data));
        wizard.addStep(step1);
        wizard.addStep(step2);
        wizard.addStep(step3);
        wizard.addStep(step4);
        wizard.addStep(step5);

        setupButton.setOnClickListener(v -> onSetupClick(v));
    }

    private static String setupCompletedMessage() {
        return "Blog Setup Wizard completed";
    }

    private static String setupAbortedMessage() {
        return "Blog Setup Wizard aborted";
    }

    private static String introduceStepMessage() {
        return "IntroduceYourself blog wizard step completed";
    }

    private static String pickCoverStepMessage() {
        return "PickItemForCover blog wizard step completed";
    }

    private static String taglineStepMessage() {
        return "Tagline blog wizard step completed";
    }

    private static String pickFirstPostMessage() {
        return "PickItemForFirstPost blog wizard step completed";
    }

    private static String addFirstPostMessage() {
        return "AddFirstPost blog wizard step completed";
    }

    private void createBlog(Map<String, Object> data) {
        Log.info(TAG_LOG, () -> setupCompletedMessage());
        // Cover and tagline are optional: each is copied only if the matching step stored it in
        // the shared map; the cover id is stored as a String and parsed as a long.
        Blog blog = Blog.createNewBlog();
        Object coverId = data.get(ITEM_FOR_COVER);
        if (coverId != null) {
            blog.setCoverid(Long.valueOf((String) coverId));
        }

        Object tagline = data.get(TAGLINE);
        if (tagline != null) {
            blog.setTagLine((String) tagline);
        }

        // The new blog is saved through the same intent used for later edits.
        actions.onNext(new SaveBlogInfoIntent(blog));
    }

    private void onSetupClick(View v) {
        if (!isConnected()) {
            return;
        }
        wizard.start();
    }

    private void showIntroduceYourself(StepFlow.StepContext context) {
        if (!isConnected()) {
            return;
        }
        // The request code 904 matches the one registered for the first wizard step, so the result
        // is routed to that step.
        Intent intent = IntroduceYourselfEditProfileActivity.createIntent(getContext());
        activityLauncher.startFragmentForResult(
                this,
                intent,
                904);
    }

    /**
     * Opens the source manager so that the user can select a cover item from any source,
     * with the limitations of the AndroidPickItemsFromSource.
     */
    private void showPickCover(StepFlow.StepContext context) {
        if (!isConnected()) {
            return;
        }

        // With an upload content status of 0 the picker is not opened and the step asks the flow
        // to advance, so no cover id is stored and createBlog leaves the cover unset.
        if (galleryHelper.getUploadContentStatus() == 0) {
            Log.info(TAG_LOG, () -> noGalleryCoverMessage());
            context.setAdvanceRequested(true);
            return;
        }

        AndroidPickItemsFromSource.Config requestConfiguration = new AndroidPickItemsFromSource.Config();
        requestConfiguration.isSingleItem = true;
        requestConfiguration.returnAlsoGuids = true;
        requestConfiguration.doneActionMessage = getResources().getString(R.string.blog_set_cover);
        requestConfiguration.doneActionMessageWhenEmptySelection =
                getResources().getString(R.string.blog_setup_wizard_choose_cover_skip);
        // Empty selection is allowed and the done action always visible so the user can skip this
        // step; the done label switches to the skip text when nothing is selected.
        requestConfiguration.allowEmptySelection = true;
        requestConfiguration.doneActionAlwaysVisible = true;
        String setCoverTitle = getResources().getString(R.string.blog_setup_wizard_choose_cover);
        // The title supplier ignores the selection count and always returns the same fixed title.
        requestConfiguration.pageTitleSupplier = count -> setCoverTitle(setCoverTitle, count);
        requestConfiguration.showBackArrow = false;
        Intent intent = new Intent(getActivity(), AndroidPickItemsFromSource.class);
        intent.putExtra(
                "AndroidPickItemsFromSource_refreshableId", 2048);
        intent.putExtra(
                "AndroidPickItemsFromSourcerequestConfiguration", requestConfiguration);
        activityLauncher.startFragmentForResult(this, intent, 907);
    }

    private static String setCoverTitle(String setCover, Integer count) {
        return setCover;
    }

    private static String noGalleryCoverMessage() {
        return "There is no gallery items: skip the PickItemForCover step";
    }

    /**
     * Opens the source manager so that the user can select the first post to upload to the new blog.
     */
    private void showPickFirstPost(StepFlow.StepContext context) {
        if (!isConnected()) {
            return;
        }
        // Same skip rule as the cover step: without upload content no first post is picked, and
        // showAddFirstPost later skips too because ITEMS_TO_ADD stays unset.
        if (galleryHelper.getUploadContentStatus() == 0) {
            Log.info(TAG_LOG, () -> noGalleryFirstPostMessage());
            context.setAdvanceRequested(true);
            return;
        }
        AndroidPickItemsFromSource.Config requestConfiguration = new AndroidPickItemsFromSource.Config();
        requestConfiguration.isSingleItem = true;
        requestConfiguration.returnAlsoGuids = true;
        requestConfiguration.doneActionMessage =
                getResources().getString(R.string.create_blog_post_selection_title);
        requestConfiguration.doneActionMessageWhenEmptySelection =
                getResources().getString(R.string.blog_setup_wizard_choose_first_post_skip);
        requestConfiguration.allowEmptySelection = true;
        requestConfiguration.doneActionAlwaysVisible = true;
        String setupFirstPostTitle = getResources().getString(R.string.blog_setup_wizard_choose_first_post);
        requestConfiguration.pageTitleSupplier = count -> setupFirstPostTitle(setupFirstPostTitle, count);
        requestConfiguration.showBackArrow = false;
        Intent intent = new Intent(getActivity(), AndroidPickItemsFromSource.class);
        intent.putExtra(
                "AndroidPickItemsFromSource_refreshableId", 2048);
        intent.putExtra(
                "AndroidPickItemsFromSourcerequestConfiguration", requestConfiguration);
        activityLauncher.startFragmentForResult(
                this,
                intent,
                905);
    }

    private static String setupFirstPostTitle(String title, Integer count) {
        return title;
    }

    private static String noGalleryFirstPostMessage() {
        return "There is no gallery items: skip the PickItemForFirstPost step";
    }

    private static String noFirstPostSkipMessage() {
        return "No item was selected for the first blog post: skip this step of the wizard";
    }

    /**
     * Opens a post detail activity for the post that the user has selected.
     */
    private void showAddFirstPost(StepFlow.StepContext context) {
        if (!isConnected()) {
            return;
        }
        // Reads the guid stored by trackFirstPostPicked; it is absent when the user skipped the
        // picker or the picker was never opened.
        Object itemId = context.getData().get(ITEMS_TO_ADD);
        if (itemId == null) {
            Log.info(TAG_LOG, () -> noFirstPostSkipMessage());
            context.setAdvanceRequested(true);
            return;
        }

        // Opens the post editor for the picked item with code 906, whose result is handled by
        // trackFirstPostAdded.
        DetailBlogPostActivity.Config config =
                new DetailBlogPostActivity.Config((String) itemId, pageSize);
        Intent intent = DetailBlogPostActivity.createIntent(getContext(), config);
        activityLauncher.startFragmentForResult(
                this,
                intent,
                906);
    }

    /**
     * The item returned by AndroidPickItemsFromSource to be used as the first post of this blog.
     */
    private static final String ITEMS_TO_ADD = "ITEMS_TO_ADD";

    /**
     * The item returned by AndroidPickItemsFromSource to be used as cover of this blog.
     */
    private static final String ITEM_FOR_COVER = "ITEM_FOR_COVER";

    /**
     * Key under which the tagline step stores the entered text for createBlog.
     */
    private static final String TAGLINE = "TAGLINE";

    private void showTaglineStep(StepFlow.StepContext context) {
        if (!isConnected()) {
            return;
        }
        // The dialog is prefilled with the tagline currently displayed, which may be the default
        // text built by setDefaultTagline.
        String start = taglineView.getText().toString();
        String title = getResources().getString(R.string.blog_setup_wizard_choose_tagline);
        String ok = getResources().getString(R.string.blog_save_action);
        String cance = getResources().getString(R.string.blog_setup_wizard_choose_tagline_skip);
        // Both callbacks call next, so the wizard moves on whether the user saves or skips; only
        // saving stores a tagline.
        DialogManager.InputCallback set = enteredText -> applyTagline(context, enteredText);
        DialogManager.InputCallback cancel = enteredText -> skipTagline(context, enteredText);
        // The length filter caps input at 255 characters.
        dialogs.showFilteredActivityEditTextDialog(
                getActivity(),
                title,
                start,
                false,
                ok,
                set,
                cance,
                cancel,
                new InputFilter[]{new InputFilter.LengthFilter(255)});
    }

    /**
     * Stores the text even when it is empty; createBlog then sets an empty tagline, which
     * updateTagline shows as the default.
     */
    private static void applyTagline(StepFlow.StepContext step, String text) {
        step.getData().put(TAGLINE, text);
        step.next();
    }

    private static void skipTagline(StepFlow.StepContext step, String text) {
        step.next();
    }

    /**
     * Started with startActivityForResult and code 900 so the result reaches this fragment's own
     * onActivityResult rather than the wizard steps.
     */
    private void openCreatePost() {
        if (!isConnected()) {
            return;
        }
        AndroidPickItemsFromSource.Config requestConfiguration = new AndroidPickItemsFromSource.Config();
        requestConfiguration.isSingleItem = true;
        requestConfiguration.returnAlsoGuids = true;
        requestConfiguration.doneActionMessage =
                getResources().getString(R.string.create_blog_post_selection_title);
        String createPostTitle = getResources().getString(R.string.create_blog_post_selection_button);
        requestConfiguration.pageTitleSupplier = count -> createPostTitle(createPostTitle, count);

        Intent intent = new Intent(getActivity(), AndroidPickItemsFromSource.class);
        intent.putExtra(
                "AndroidPickItemsFromSource_refreshableId", 2048);
        intent.putExtra(
                "AndroidPickItemsFromSourcerequestConfiguration", requestConfiguration);
        // This picker does not allow an empty selection, unlike the wizard pickers.
        startActivityForResult(intent, 900);
    }

    private void showEditCover() {
        if (!isConnected()) {
            return;
        }
        AndroidPickItemsFromSource.Config requestConfiguration = new AndroidPickItemsFromSource.Config();
        requestConfiguration.isSingleItem = true;
        requestConfiguration.returnAlsoGuids = true;
        requestConfiguration.doneActionMessage =
                getResources().getString(R.string.blog_set_cover);
        String editCoverTitle = getResources().getString(R.string.blog_edit_blogcover);
        requestConfiguration.pageTitleSupplier = count -> editCoverTitle(editCoverTitle, count);

        Intent intent = new Intent(getActivity(), AndroidPickItemsFromSource.class);
        intent.putExtra(
                "AndroidPickItemsFromSource_refreshableId", 2048);

        intent.putExtra(
                "AndroidPickItemsFromSourcerequestConfiguration", requestConfiguration);
        // The chosen item comes back with code 902, where its guid is saved as the new cover id.
        startActivityForResult(intent, 902);
    }

    private static String editCoverTitle(String editCover, Integer count) {
        return editCover;
    }

    private void showEditBlogName() {
        if (!isConnected()) {
            return;
        }
        // The current name and URL are passed so the activity can start from them; its result
        // returns with code 903.
        Intent intent = new Intent(getActivity(), EditBlogNameActivity.class);
        intent.putExtra("CURRENT_NAME", viewModel.getState().getName());
        intent.putExtra("CURRENT_URL", viewModel.getState().getBlogUrl());
        startActivityForResult(intent, 903);
    }

    public void showEditTagline() {
        if (!isConnected()) {
            return;
        }
        String start = taglineView.getText().toString();
        String title = getResources().getString(R.string.blog_edit_tagline);
        String ok = getResources().getString(R.string.blog_save_action);
        String cance = getResources().getString(R.string.blogpost_cancel_action);
        // Only saving has a callback; cancelling passes null, so nothing is sent.
        DialogManager.InputCallback set = enteredText -> saveTagline(enteredText);
        dialogs.showFilteredActivityEditTextDialog(
                getActivity(),
                title,
                start,
                false,
                ok,
                set,
                cance,
                null,
                new InputFilter[]{new InputFilter.LengthFilter(255)});
    }

    private static String createPostTitle(String title, Integer count) {
        return title;
    }

    /**
     * Each service comes from AppFactory; this must run before the view is created because the
     * click handlers and renderers use these fields.
     */
    private void initServices() {
        connectionChecker = AppFactory.getUploadStatus();
        imageLoader = AppFactory.createServiceProvider(getContext().getApplicationContext());
        urlHelper = AppFactory.createImageUrlProvider();
        dialogs = AppFactory.getDialogManager();
        activityLauncher = AppFactory.createDefaultSettings();
        galleryHelper = AppFactory.createServiceCatalog();
        featureFlags = AppFactory.createSecurityPolicy();
    }

    /**
     * Returns null for a null array; for non-null input the boxed bytes are copied into a
     * primitive array because BitmapFactory only decodes byte[], and decodeByteArray itself
     * returns null when the data cannot be decoded.
     */
    public Bitmap toBitmap(Byte[] bytes) {
        Bitmap bitmap = null;
        if (bytes != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            byte[] array = new byte[bytes.length];
            int i = 0;
            for (Byte b : bytes) { // bad way of converting
                array[i++] = b;
            }
            bitmap = BitmapFactory.decodeByteArray(array, 0, bytes.length, options);
        }
        return bitmap;
    }

    public static BlogPostListFragment newInstance() {
        return new BlogPostListFragment();
    }

    /**
     * Reloads the post list; skipped when onStart has not yet created the intent stream.
     */
    @Override
    public void onConfirm() {
        super.onConfirm();
        if (actions != null) {
            actions.onNext(RefreshPostsListIntent.INSTANCE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh subject per start, bound below to the presenter obtained from ViewModels; the
        // subscriptions are added to the lifecycle disposable of the base fragment.
        actions = PublishSubject.create();
        viewModel = ViewModels.createFragmentViewModel(this, BlogListPostPresenter.class, AppFactory::createListPostPresenter);

        // distinctUntilChanged drops a state equal to the previous one, so an unchanged state is
        // not rendered twice; both streams are observed on the main thread because the handlers
        // touch views.
        lifecycleDisposable()
                .add(viewModel
                        .getStates()
                        .distinctUntilChanged()
                        .observeOn(MainThreadScheduler.get())
                        .subscribe(this::renderState));

        lifecycleDisposable()
                .add(viewModel
                        .getEvents()
                        .observeOn(MainThreadScheduler.get())
                        .subscribe(this::handleSaveResult));
        // Once the presenter is bound, onViewModelReady requests all blog info, which produces the
        // first states to render.
        viewModel.bind(actions, this::onViewModelReady);
    }

    /**
     * Returns Unit because the callback is typed for Kotlin.
     */
    private Unit onViewModelReady() {
        actions.onNext(LoadAllBlogInfoIntent.INSTANCE);
        return Unit.INSTANCE;
    }

    /**
     * The order of updates matters: updateEmptyViews runs after updateLayoutVisibility and
     * overrides the list's visibility, and isPublic must be assigned before updatePrivateWarning
     * reads it. For example, with a loaded blog that exists and has no posts, the list is first
     * made visible, then hidden while the no-post view is shown.
     */
    public void renderState(BlogListViewState state) {
        // Offline, only the no-connection panel is shown and the rest of the state is ignored.
        if (!featureFlags.isConnected()) {
            showNoConnection();
            return;
        }
        noConnectionView.setVisibility(View.GONE);
        updateList(state);
        updateLayoutVisibility(state);
        updateEmptyViews(state);

        hideContentWhenEmpty(state);

        updateCoverImage(state);

        updateAuthorPicture(state);

        updateAuthorLine(state);

        updateTagline(state);

        // Stored for onCreateOptionsMenu, which is rebuilt after updateLayoutVisibility
        // invalidated the menu.
        isPublic = state.isPublic();

        pageSize = state.getClientDescriptionLimit();

        updatePrivateWarning(state);
    }

    private void showNoConnection() {
        coverLayout.setVisibility(View.GONE);
        postsList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        noConnectionView.setVisibility(View.VISIBLE);
    }

    private void updatePrivateWarning(BlogListViewState state) {
        // The warning is shown only for a private blog that was not dismissed and is not in the
        // exists-without-posts case; a private blog with three posts shows it, the same blog with
        // no posts hides it.
        boolean showWizard = state.doesBlogExist() && state.getPosts().isEmpty();
        if (!isPublic && showPrivateWarning && !showWizard) {
            privateWarningLayout.setVisibility(View.VISIBLE);
        } else {
            privateWarningLayout.setVisibility(View.GONE);
        }
    }

    private void updateTagline(BlogListViewState state) {
        if (state.isLoading()) {
            return;
        }

        String tagline = state.getTagLine();

        // Both a null and an empty tagline fall back to the default text; while loading the
        // current text is kept.
        if (tagline == null) {
            setDefaultTagline();
        } else if (!tagline.isEmpty()) {
            taglineView.setText(tagline);
        } else {
            setDefaultTagline();
        }
    }

    private void setDefaultTagline() {
        String tagline = getResources().getString(R.string.blog_tagline_default);
        // Replaces the ${APP_NAME} placeholder in the default text with the app_name message from
        // the source manager.
        tagline = StringUtils.replace(
                tagline,
                "${APP_NAME}",
                Controller.getInstance().getSourceManager().getMessage("app_name"));
        taglineView.setText(tagline);
    }

    private void updateEmptyViews(BlogListViewState state) {
        if (state.isLoading()) {
            return;
        }
        // Skipped while loading; afterwards the no-post view and the list are mutually exclusive.
        boolean blogExistsButNoPosts = state.doesBlogExist() && state.getPosts().isEmpty();
        int postsVisibility = blogExistsButNoPosts ? View.GONE : View.VISIBLE;
        int noPostsVisibility = blogExistsButNoPosts ? View.VISIBLE : View.GONE;
        noPostView.setVisibility(noPostsVisibility);
        postsList.setVisibility(postsVisibility);
    }

    /**
     * Builds the status text, optionally followed by " | " and the author line; the author part is
     * added when at least one name part is non-empty.
     */
    private void updateAuthorLine(BlogListViewState state) {
        // Show the blog status
        StringBuilder sb = new StringBuilder();
        if (state.isPublic()) {
            sb.append(getString(R.string.blog_public_status));
        } else {
            sb.append(getString(R.string.blog_private_status));
        }
        // Show the author
        if (!StringUtils.isNullOrEmpty(state.getAuthorFirstName())
                || !StringUtils.isNullOrEmpty(state.getAuthorLastName())) {
            String authorLine =
                    Controller.getInstance()
                            .getSourceManager()
                            .getMessage("blog_author_name");
            // Null parts become empty strings and the joining space is trimmed, so a first name
            // "X" with a null last name gives "X".
            String authorDisplayName =
                    ((state.getAuthorFirstName() == null ? "" : state.getAuthorFirstName()) + " "
                            + (state.getAuthorLastName() == null ? "" : state.getAuthorLastName())).trim();
            authorLine = authorLine.replace("${AUTHOR_NAME}", authorDisplayName);
            sb.append(" | ");
            sb.append(authorLine);
        }
        authorNameView.setText(sb.toString());
    }

    private void updateList(BlogListViewState state) {
        // The adapter is created once per view, on the first state whose blog exists and has at least one
        // post. Before that, states are not given to any adapter; after it, every state replaces
        // the adapter's items.
        if (adapter == null) {
            if (state.doesBlogExist() && !state.getPosts().isEmpty()) {
                setupList(state);
            }
        } else {
            // Every state after the first one with posts replaces the adapter's items, even states
            // with an empty post list.
            adapter.updateItems(state.getPosts());
        }
    }

    private void setupList(BlogListViewState state) {
        // The adapter receives the intent stream so it can send intents of its own.
        adapter = new PostsAdapter(state.getPosts(), this, postsList, actions);

        int spacing = getResources().getDimensionPixelSize(R.dimen.thumbnail_padding_in_mosiac_page);
        ItemSpacingDecoration decoration = new ItemSpacingDecoration(spacing);
        // A decoration is added on each setup; because setupList runs once per view, each list
        // view gets one decoration.
        postsList.addItemDecoration(decoration);

        // Two vertical columns of staggered heights.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        mosaicHelper = RecyclerZoomListener.create(getActivity(), postsList);
        postsList.setLayoutManager(layoutManager);

        // The listener is constructed with the layout manager and 20; onLoadMore reads the cursor
        // from the presenter's current state, and a null cursor requests nothing more.
        EndlessScrollListener listener =
                new EndlessScrollListener(layoutManager, 20) {
                    @Override
                    public void onLoadMore() {
                        String cursor = viewModel.getState().getBlogPostListCursor();
                        if (cursor != null) {
                            Log.info(TAG_LOG, () -> loadMoreMessage());
                            loadMorePosts(cursor);
                        }
                    }
                };
        postsList.addOnScrollListener(listener);
        postsList.setAdapter(adapter);
    }

    private static String loadMoreMessage() {
        return "Going to load more blog posts due to scrolling of the user";
    }

    private void loadMorePosts(String cursor) {
        actions.onNext(new LoadMorePostsIntent(cursor));
    }

    /**
     * A picture URL starts an asynchronous load; picture bytes longer than one byte are decoded
     * and set directly, while an array of length 0 or 1 is ignored.
     */
    private void updateAuthorPicture(BlogListViewState state) {
        if (state.getAuthorPictureUrl() != null) {
            ImageLoadOptions options = new ImageLoadOptions();
            options.cropToCenter = true;
            options.centerInside = true;
            imageLoader.loadInto(state.getAuthorPictureUrl(), authorPictureView, options);
        }
        state.getAuthorPicture();
        if (state.getAuthorPicture().length > 1) {
            Bitmap bitmap = toBitmap(state.getAuthorPicture());
            authorPictureView.setImageBitmap(bitmap);
        }
    }

    private void updateCoverImage(BlogListViewState state) {
        if (state.getCover() != null) {
            // The cover id is turned into a thumbnail URL and loaded with caching turned off in
            // the options.
            String url = urlHelper.getThumbnailUrl(String.valueOf(state.getCover()));
            ImageLoadOptions options = new ImageLoadOptions();
            options.cropToCenter = true;
            options.centerInside = true;
            options.noCache = true;
            imageLoader.loadInto(url, coverImage, options);
        }
    }

    /**
     * Acts only while loading: when no blog exists yet, the cover, list and empty view are all
     * hidden until the load finishes.
     */
    private void hideContentWhenEmpty(BlogListViewState state) {
        if (!state.isLoading()) {
            return;
        }
        if (!state.doesBlogExist()) {
            coverLayout.setVisibility(View.GONE);
            postsList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void updateLayoutVisibility(BlogListViewState state) {
        // Runs on every state, including loading ones, so the options menu is rebuilt with the
        // current isPublic and existence checks.
        getActivity().invalidateOptionsMenu();

        if (state.isLoading()) {
            return;
        }

        // After loading, a missing blog shows only the empty view (with the setup button); an
        // existing blog shows the cover and the list.
        boolean blogDoesNotExist = !state.doesBlogExist();
        int coverVisibility = blogDoesNotExist ? View.GONE : View.VISIBLE;
        int topViewsVisibility = blogDoesNotExist ? View.VISIBLE : View.GONE;
        coverLayout.setVisibility(coverVisibility);
        postsList.setVisibility(coverVisibility);
        emptyView.setVisibility(topViewsVisibility);
    }

    /**
     * A HideShareEffect shows the saving-error toast and a ShowBlogShare opens the share chooser;
     * any other effect is ignored.
     */
    public void handleSaveResult(BlogListEffect result) {
        if (result instanceof BlogListEffect.HideShareEffect) {
            Toast.makeText(getActivity(), R.string.blog_saving_blog_error, Toast.LENGTH_SHORT).show();
        } else if (result instanceof BlogListEffect.ShowBlogShare) {
            BlogListEffect.ShowBlogShare share = (BlogListEffect.ShowBlogShare) result;
            shareLink(share.getLink());
        }
    }

    private void shareLink(String link) {
        if (!isConnected()) {
            return;
        }
        // The chooser is started with code 8, which onActivityResult ignores.
        ToastHelper.showLocalizedToast("share_get_link_preparing_link");

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, link);
        String title = getResources().getString(R.string.label_menu_share_via);
        startActivityForResult(Intent.createChooser(i, title), 8);
    }

    /**
     * The Blog carries only the tagline, so the save intent changes just that field.
     */
    private void saveTagline(String enteredText) {
        Blog blog = new Blog();
        blog.setTagLine(enteredText);
        actions.onNext(new SaveBlogInfoIntent(blog));
        Toast.makeText(getActivity(), R.string.blog_saving_blog, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every user-started action here returns early when this is false; the no-connection text is
     * passed to the checker along with the check.
     */
    private boolean isConnected() {
        return connectionChecker.isConnectedOrToast(getResources().getString(R.string.no_connection_toast));
    }

    /**
     * Only logs; the tagline itself is stored by applyTagline, not from an Intent.
     */
    private static void trackTaglineStep(Map<String, Object> data, Intent result) {
        Log.info("BlogPostListFragment", () ->
                taglineStepMessage()
        );
    }

    private static void trackFirstPostPicked(Map<String, Object> data, Intent result) {
        Log.info("BlogPostListFragment", () ->
                pickFirstPostMessage()
        );
        // Stores the first returned guid for showAddFirstPost; an empty or missing selection
        // leaves ITEMS_TO_ADD unset, which makes the next step skip.
        if (result.getExtras() != null) {
            String[] guids = result.getExtras().getStringArray("AndroidPickItemsFromSource_guids");
            if (guids != null && guids.length > 0) {
                data.put(ITEMS_TO_ADD, guids[0]);
            }
        }
    }

    /**
     * Refreshes the list and scrolls to the top so the first post added by the wizard is shown.
     */
    private void trackFirstPostAdded(Map<String, Object> data, Intent result) {
        Log.info("BlogPostListFragment", () ->
                addFirstPostMessage()
        );
        Log.debug("BlogPostListFragment", () ->
                postAddedNotice()
        );
        actions.onNext(RefreshPostsListIntent.INSTANCE);
        postsList.scrollToPosition(0);
    }

    /**
     * Only logs; no blog is saved when the flow is aborted.
     */
    private static void trackWizardAborted(Map<String, Object> data) {
        Log.info("BlogPostListFragment", () ->
                setupAbortedMessage()
        );
    }

    /**
     * Only logs; nothing is read from the profile activity's result.
     */
    private static void trackIntroduceDone(Map<String, Object> data, Intent result) {
        Log.info("BlogPostListFragment", () ->
                introduceStepMessage()
        );
    }

    private static void trackCoverPicked(Map<String, Object> data, Intent result) {
        Log.info("BlogPostListFragment", () ->
                pickCoverStepMessage()
        );
        // Stores the first returned guid as the cover for createBlog; when the user skipped the
        // cover, nothing is stored.
        if (result.getExtras() != null) {
            String[] guids = result.getExtras().getStringArray("AndroidPickItemsFromSource_guids");
            if (guids != null && guids.length > 0) {
                data.put(ITEM_FOR_COVER, guids[0]);
            }
        }
    }
}
