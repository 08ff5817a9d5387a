/*
 * Shows one blog post screen in three modes: composing a new post for an item, viewing a post, and
 * editing it. onCreate reads the Config from the host activity's intent, and onCreateView builds
 * the cover, date and description views for the current mode. onStart creates the view model,
 * subscribes to its states and side effects on the main thread, and binds actionSubject. Menu
 * actions and handleOpenPost push Save, Delete and LoadItemsInfo intents into actionSubject, while
 * view states drive toasts and finishing with RESULT_OK. The edit menu changes the mode from
 * viewing to editing and rebuilds the menu.
 */
package com.gallavio.ui.blog.detailpost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.mvi.ViewModels;
import app.screen.ScreenNavigator;
import app.wiring.AppFactory;

import com.gallavio.android.activities.BaseFragment;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.domain.service.ImageLoadOptions;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.ThumbnailUrlSource;
import com.gallavio.media.model.Item;
import com.gallavio.ui.blog.detailpost.DetailBlogPostViewModel.SideEffect;
import com.gallavio.ui.blog.detailpost.DetailBlogPostViewModel.ViewState;
import com.gallavio.ui.itempreviewer.MediaItemPreviewActivity;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import messages.MessageLookup;

import java.util.Objects;

import kotlin.Unit;

import schedulers.MainThreadScheduler;

public class DetailBlogPostFragment extends BaseFragment {

    private static final String TAG = "DetailBlogPostFragment";
    private EditText descriptionView;
    private MenuItem publishMenuItem;

    /**
     * Set only from the first entry of a view state's post items. Until then, preview taps are
     * ignored and the cover URL uses an empty etag.
     */
    private Item item;
    private ThumbnailUrlSource thumbnailUrlSource;
    private ImageLoader imageLoader;
    private ImageView videoOverlay;

    /**
     * Target item id as text; it must parse as a Long when a post is published or saved.
     */
    private String itemGuid;
    private DetailBlogPostActivity.Config.Mode mode;
    private BlogPost blogPost;
    private MessageLookup dateFormatter;

    private DetailBlogPostViewModel viewModel;
    /**
     * Intents emitted before bind connects it are not buffered, since a PublishSubject delivers
     * only to current subscribers.
     */
    private PublishSubject<DetailBlogPostViewModel.Intent> actionSubject = PublishSubject.create();

    /**
     * Placeholder that onCreate overwrites from the Config before onCreateView applies it as a
     * length filter.
     */
    private int descriptionLimit = 2000;
    private ScreenNavigator dialogs;

    /**
     * Delegates to the navigator, which decides connectivity and shows the no-connection toast;
     * menu actions do nothing when this returns false.
     */
    private boolean hasConnection() {
        String title = getResources().getString(R.string.no_connection_toast);
       return dialogs.isConnectedOrToast(title);
    }

    /**
     * Must run before onCreateView, which uses the URL source, image loader and date formatter.
     */
    private void initServices() {
        thumbnailUrlSource = AppFactory.createImageUrlProvider();
        imageLoader = AppFactory.createServiceProvider(getContext().getApplicationContext());
        dialogs = AppFactory.getUploadStatus();
        dateFormatter = AppFactory.getExperiments();
    }


    /**
     * Passed to bind as a callback. It requests item info only for an opened post and returns Unit
     * to fit the Kotlin function type.
     */
    private Unit handleOpenPost() {
        if (mode == DetailBlogPostActivity.Config.Mode.OPEN_BLOG_POST && blogPost != null) {
            actionSubject.onNext(new DetailBlogPostViewModel.Intent.LoadItemsInfo(blogPost));
        }
        return Unit.INSTANCE;
    }

    private static String errorMessage() {return "Error adding a new blog post";}

    private void emitRemoveRequest(BlogPost post) {
        actionSubject.onNext(new DetailBlogPostViewModel.Intent.Delete(post));
    }

    private void openMediaPreview(View view) {
        if ( item == null ) {return;}
        Intent intent = MediaItemPreviewActivity.createIntent(getContext(), MediaItemPreviewActivity.Config.createForItem(item));
        startActivity(intent);
    }

    /**
     * Declared as throwing so it fits the RxJava Predicate used by filter; it matches both "video"
     * and "videos".
     */
    private static boolean isVideoType(String type) throws Exception {
        return "video".equals(type) || "videos".equals(type);
    }

    private void showVideoOverlay(String type) throws Exception {
        videoOverlay.setVisibility(View.VISIBLE);
    }

    private static String describeNewPost(BlogPost blogPost) {return "Adding new blog post: " + blogPost.toString();}


    public static DetailBlogPostFragment newInstance() {
        DetailBlogPostFragment fragment = new DetailBlogPostFragment();
        return fragment;
    }

    public DetailBlogPostFragment() {
    }

    /**
     * The etag comes from item when known, else an empty string. Only an opened post makes the
     * cover clickable for preview.
     */
    private void loadCoverImage(ImageView imageView) {
        String largeThumbnailUrl = thumbnailUrlSource.getLargeThumbnailUrl(itemGuid, item != null ? item.getEtag() : "");
        ImageLoadOptions options = new ImageLoadOptions();
        imageLoader.loadInto(largeThumbnailUrl, imageView, options);
        if (mode == DetailBlogPostActivity.Config.Mode.OPEN_BLOG_POST) {
            imageView.setClickable(true);
            imageView.setOnClickListener(this::openMediaPreview);
        }
    }

    private void showVideoOverlayIfNeeded() {
        if (blogPost == null) {return;}
        // Emits each type of the post. Every video type that passes the filter makes the overlay
        // visible on the main thread, so two matches simply repeat the same call.
        Observable.fromArray(blogPost.getTypes())
            .filter(DetailBlogPostFragment::isVideoType)
            .observeOn(MainThreadScheduler.mainThread())
            .subscribe(this::showVideoOverlay, RxUtils.LOG_ERROR);
    }

    private void showPostedDate(TextView postingDateText) {

        if (mode == DetailBlogPostActivity.Config.Mode.OPEN_BLOG_POST && blogPost != null)  {
            postingDateText.setVisibility(View.VISIBLE);
            // Fills the ${POST_DATE} placeholder of the resource string with the formatted
            // creation date.
            String timeMsg = getResources().getString(R.string.blog_post_detail_posted_on)
                    .replace("${POST_DATE}", dateFormatter.formatDate(blogPost.getCreationdate()));
            postingDateText.setText(timeMsg);
        }

    }

    /**
     * New-post mode returns early, so the layout's hint and empty text stay. Viewing disables
     * input and hides the keyboard, while editing enables input, focuses it and shows the
     * keyboard. Both of those modes then clear the hint and load the post's description.
     */
    private void configureEditor(EditText description) {
        if (mode == DetailBlogPostActivity.Config.Mode.OPEN_BLOG_POST) {
            description.setEnabled(false);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        else if ( mode == DetailBlogPostActivity.Config.Mode.EDIT_BLOG_POST) {
            description.setEnabled(true);
            description.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);}
        else {
            return;
        }
        description.setHint("");
        if (blogPost != null) {description.setText(blogPost.getDescription());}
    }


    /**
     * Confirming emits a Delete intent for the post; cancelling closes the dialog with no action.
     */
    public void confirmRemove(BlogPost post) {

        String title = getResources().getString(R.string.dialog_remove_blogpost);
        String primaryAction = getResources().getString(R.string.blogpost_remove_action);
        String secondaryAction = getResources().getString(R.string.blogpost_cancel_action);
        Runnable primaryHandler = () -> emitRemoveRequest(post);

        Runnable secondaryHandler = DetailBlogPostFragment::doNothing;

        dialogs.showDialogWithTwoActions(getActivity(), title, primaryAction, primaryHandler, secondaryAction, secondaryHandler, 0L);
    }

    private static void doNothing() {// deliberate no-op
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initServices();
        Intent intent = getActivity().getIntent();
        DetailBlogPostActivity.Config request =
                (DetailBlogPostActivity.Config) intent.getSerializableExtra(DetailBlogPostActivity.REQUEST_CONFIG_EXTRA);

        // A missing extra fails here with a NullPointerException carrying this message.
        Objects.requireNonNull(request, "Config extra cannot be null");

        descriptionLimit = request.getBlogpostclientdescriptionlimit();
        this.mode = request.getMode();
        this.itemGuid = request.getItemGuidToAdd();
        this.blogPost = request.getBlogPosToOpen();
        // An opened post overrides the guid with its first item id; for example, items [42, 7]
        // give itemGuid "42". A null or empty item array keeps the Config value.
        if (this.blogPost != null && blogPost.getItems() != null && blogPost.getItems().length > 0) {
            // take the first item
            this.itemGuid = String.valueOf(blogPost.getItems()[0]);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu depends on the mode; publishMenuItem is captured only for new posts and stays
        // null otherwise.
        if ( mode == DetailBlogPostActivity.Config.Mode.NEW_BLOG_POST ) {
            inflater.inflate(R.menu.menu_create_blog_post, menu);
            publishMenuItem = menu.findItem(R.id.menuid_publish_new_blog_post);
        }
        else if (mode == DetailBlogPostActivity.Config.Mode.OPEN_BLOG_POST  ) {
            inflater.inflate(R.menu.menu_edit_blog_post, menu);
        }
        else if (mode == DetailBlogPostActivity.Config.Mode.EDIT_BLOG_POST  ) {
            inflater.inflate(R.menu.menu_save_blog_post, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Here item is the MenuItem parameter, shadowing the Item field.
            case R.id.menuid_publish_new_blog_post: {
                if ( hasConnection() ) {
                    BlogPost blogPost = new BlogPost();
                    blogPost.setCreationdate(System.currentTimeMillis());
                    blogPost.setDescription(descriptionView.getText().toString());
                    blogPost.setItems(new Long[]{Long.valueOf(itemGuid)});
                    // Disabled so repeated taps cannot submit twice; handleViewState re-enables it
                    // on error.
                    item.setEnabled(false);
                    LogUtils.logInfo(TAG, () -> describeNewPost(blogPost));
                    actionSubject.onNext(new DetailBlogPostViewModel.Intent.Save(blogPost));
                }
                return true;
            }
            case R.id.menuid_save_blog_post: {
                if ( hasConnection() ) {
                    BlogPost blogPost = new BlogPost();
                    // Carries the opened post's id, which requires blogPost from the Config, and
                    // resets the creation time to now.
                    blogPost.setId(this.blogPost.getId());
                    blogPost.setCreationdate(System.currentTimeMillis());
                    blogPost.setDescription(descriptionView.getText().toString());
                    blogPost.setItems(new Long[]{Long.valueOf(itemGuid)});
                    actionSubject.onNext(new DetailBlogPostViewModel.Intent.Save(blogPost));
                }
                return true;
            }

            case R.id.menuid_delete_blog_post: {
                if ( hasConnection() ) {
                    BlogPost blogPost = new BlogPost();
                    // Only the id is needed; the Delete intent is emitted after the user confirms.
                    blogPost.setId(this.blogPost.getId());
                    confirmRemove(blogPost);
                }
                return true;
            }

            case R.id.menuid_edit_blog_post: {
                // Invalidating the menu makes onCreateOptionsMenu inflate the save menu for the
                // new mode.
                mode = DetailBlogPostActivity.Config.Mode.EDIT_BLOG_POST;
                configureEditor(descriptionView);
                getActivity().invalidateOptionsMenu();
                return true;
            }
            default:
                // Unhandled ids return false so the activity can handle them, such as the up
                // arrow.
                return false;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_new_blog_post, container, false);
        setHasOptionsMenu(true);
        // Viewing a post clears the title the activity set in its own onCreate.
        if ( mode == DetailBlogPostActivity.Config.Mode.OPEN_BLOG_POST ) {
            getActivity().setTitle("");
        }

        descriptionView = root.findViewById(R.id.new_blog_post_description);
        descriptionView.setMaxLines(Integer.MAX_VALUE);
        // Lines are unlimited, but the length is capped at descriptionLimit characters.
        descriptionView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(descriptionLimit) });
        ImageView imageView = root.findViewById(R.id.blog_post_cover);
        // Looked up before showVideoOverlayIfNeeded, whose subscriber uses it.
        videoOverlay = root.findViewById(R.id.blog_post_cover_video_overlay);
        loadCoverImage(imageView);
        showVideoOverlayIfNeeded();

        showPostedDate(root.findViewById(R.id.post_date_textView));

        configureEditor(descriptionView);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view model is created on each start. Both subscriptions are added to
        // lifecycleDisposable and skip consecutive equal values.
        viewModel = ViewModels.createFragmentViewModel(this, DetailBlogPostViewModel.class, AppFactory::createDetailPostPresenter);
        lifecycleDisposable().add(
                viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::handleViewState)
        );

        lifecycleDisposable().add(
                viewModel.getEvents()
                .distinctUntilChanged()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::handleDeleteResult)
        );

        // Connects the action stream to the view model, with handleOpenPost as the callback.
        viewModel.bind(actionSubject, this::handleOpenPost);
    }

    /**
     * Only NavigateBack is acted on: it shows a toast, returns RESULT_OK and closes the activity.
     * Other side effects are ignored.
     */
    public void handleDeleteResult(SideEffect sideEffect) {
        if (sideEffect instanceof  SideEffect.NavigateBack) {
            Toast.makeText(getActivity(), R.string.blogpost_deleted_post, Toast.LENGTH_SHORT).show();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Branches are checked in order. A save in progress only shows a toast; an error re-enables
     * publishing and shows a toast; a state with a current post returns RESULT_OK and closes.
     */
    public void handleViewState(ViewState viewState) {

        if (viewState.getSaveInProgress()) {
            Toast.makeText(getActivity(), R.string.add_blog_post_in_progress, Toast.LENGTH_SHORT).show();
        }
        else if ( viewState.getError() != null) {
            LogUtils.logError(TAG, DetailBlogPostFragment::errorMessage, viewState.getError());
            if (publishMenuItem != null) {publishMenuItem.setEnabled(true);}
            Toast.makeText(getActivity(), R.string.add_blog_post_error, Toast.LENGTH_SHORT).show();
        }
        else if ( ! viewState.getSaveInProgress() && viewState.getCurrentBlogPost() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        // Independent of the branches above, the first post item becomes the preview target and
        // etag source.
        if (viewState.getPostItems() != null && viewState.getPostItems().size() > 0 ) {
            item = viewState.getPostItems().get(0);
        }

    }


}
