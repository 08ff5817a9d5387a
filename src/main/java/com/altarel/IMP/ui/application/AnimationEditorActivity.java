/*
 * Hosts an editor that turns the photos of a story passed in the launching intent into an
 * animation and returns the exported file's path to the caller. onCreate reads editor options from
 * a bundle extra, starts app-wide managers and collects photo URIs sorted by release date, then
 * hands them to an AnimationBuilder held by an activity-scoped AnimationViewModel. The view
 * model's loading and error LiveData drive the export button, progress bar and an error dialog.
 * Export completion sets the activity result on the UI thread and finishes. onDestroy releases the
 * event bus, media library, transfer manager and several other managers started during creation.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.altarel.IMP.animation.AnimationBuilder;
import com.altarel.IMP.animation.AnimationEditorOptions;
import com.altarel.IMP.animation.AnimationExportType;
import com.altarel.IMP.animation.AnimationViewModel;
import com.altarel.IMP.animation.fragments.BitmapLoadingFailedDialog;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.realtimes.CacheManager;
import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.viewcontroller.ChoiceDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewControllerUtils;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.AppContext;
import com.altarel.widget.FadingProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.media4.SignatureCache;
import app.media4.TransferManager;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;

import common.EventBus;
import logging.Logger;

import settings.AppSettings;

public class AnimationEditorActivity
        extends AppCompatActivity
{
	/**
	 * Result extra key holding the exported file path, or an empty string when the editor is left
	 * without exporting.
	 */
	public static final String RESULT_ANIMATION = "ResultAnimation";

    /**
     * With fewer usable photos than this, loadPhotoUris shows a dialog that closes the editor.
     */
    public static final int MIN_PHOTOS_IN_ANIMATION = 2;

    /**
     * Photos past this count are dropped after date sorting, so only the earliest ones are kept.
     */
    public static final int MAX_PHOTOS_IN_ANIMATION = 30;

	public static final String ANIMATION_EDITOR_BUNDLE = "AnimationEditorBundle";

	public static final String ANIMATION_EDITOR_OPTIONS = "AnimationEditorOptions";

	private FadingProgressBar progressBar;

	private View exportButton;

	/**
	 * Sorts ascending by release date, so the URI list passed to the builder starts with the
	 * oldest photo.
	 */
	protected java.util.Comparator<MediaItem> dateComparator = new Comparator<MediaItem>() {
    public int compare(MediaItem left, MediaItem right) {
        return left.getReleaseDate().compareTo(right.getReleaseDate());
    }  
	};
	
	private AnimationViewModel viewModel;

	private void finishWithEmptyResult() {
		setAnimationResult(Activity.RESULT_CANCELED, "");
		finish();
	}

	/**
	 * The result code is sent both as an extra and as the activity result, so callers can read it
	 * from either.
	 */
	private void setAnimationResult(int resultCode, String animationName) {
		Intent intent = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
		intent.putExtra("resultCode", resultCode);
		intent.putExtra(RESULT_ANIMATION, animationName);
		setResult(resultCode, intent);
	}

	/**
	 * The export button stays disabled while the view model reports loading, which blocks export
	 * before the photos are ready.
	 */
	private void setLoadingState(Boolean isLoading) {
		exportButton.setEnabled(!isLoading);

		if (isLoading) {
			progressBar.show();
		}
		else {
			progressBar.hide();
		}
	}

    /**
     * Returns null when the media library cannot open because of a database downgrade; the dialog
     * shown then finishes the activity. When too few photos are found it still returns the short
     * list, and its dialog finishes the activity.
     */
    private List<Uri> loadPhotoUris() {
        EventBus.init();

	    AppState.getInstance().setActivity(this);

	    try {
		    MediaLibrary.init(this);
	    }
	    catch (SQLitePersistentStoreDowngradeException e) {
		    ChoiceDialogController.showDialog(StringResIds.databaseDowngradeTitle, StringResIds.databaseDowngradeMessage, StringResIds.ok, new ViewController.PresentationCompletionHandler() {
			    @Override
			    public void viewControllerDidFinishPresentation(ViewController vc, int result) {
				    finish();
			    }
		    });

		    return null;
	    }

	    AppContext.initialize(this);
	    ImageManager.initialize(this);
	    DeviceManager.init(this);
	    CacheManager.init(this);

	    // The storage directory may be null, in which case the signature cache is left
	    // uninitialized.
	    File dir = AppSettings.getInstance().getStorageDirectory(this, true);
	    if (dir != null) {
		    SignatureCache.getInstance().init(dir);
	    }

	    DeviceManager.getInstance().setRefreshing(true);

	    // Init transfer manager
	    TransferManager.retain(this);
	    TransferManager.getInstance().initialize();
        // The story arrives as a serializable extra named "Story" and is converted into a group
        // whose items are sorted in place.
        RealTimesGroup animationGroup = RealTimesGroup.fromStoryProxy((StoryProxy) getIntent().getSerializableExtra("Story"));
        List<MediaItem> mediaItems = animationGroup.getItems();
        Collections.sort(mediaItems, dateComparator);

        List<Uri> uris = new ArrayList<>();
        for (MediaItem mediaItem : mediaItems) {
            // The limit is checked before adding, so the list never exceeds 30; for 35 dated
            // photos the 30 oldest are used.
            if (uris.size() >= MAX_PHOTOS_IN_ANIMATION) {
                Logger.warn("AnimationEditor", "Max " + MAX_PHOTOS_IN_ANIMATION + " allowed in animation");
                break;
            }
            // Non-photo items are skipped without counting toward the limit.
            if (!mediaItem.isPhoto()) {
                Logger.warn("AnimationEditor", "Invalid media item type (" + mediaItem.getMediaType() + ") for " + mediaItem.getAssetUrl());
                continue;
            }
            uris.add(Uri.parse(mediaItem.getAssetUrl().toString()));
        }

        // For example, one photo and two videos yield one URI, which is below the minimum of two,
        // so the dialog appears.
        if (uris.size() < MIN_PHOTOS_IN_ANIMATION) {
            Logger.warn("AnimationEditor", "Not enough photos to create animation. Need at least two photos!");
            ChoiceDialogController.showDialog(StringResIds.notEnoughPhotosTitle, StringResIds.notEnoughPhotosMessage, StringResIds.ok, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                    finish();
                }
            });
        }

        return uris;
    }

	private void showLoadingError(Boolean hasError) {
		if (hasError) {
			BitmapLoadingFailedDialog dialog = new BitmapLoadingFailedDialog();
			dialog.show(getSupportFragmentManager(), "AnimationError");
		}
	}

	/**
	 * Pops the editor's navigation stack first, so back moves between editor screens before
	 * leaving the activity.
	 */
	private void navigateBackOrFinish() {
		NavController controller = ((NavHostFragment) getSupportFragmentManager().findFragmentById(ResourceIds.navHostFragment)).getNavController();
		// When navigateUp() returns false, the editor finishes with a cancelled, empty result instead.
		if (!controller.navigateUp()) {
			finishWithEmptyResult();
		}
	}

	private void setupBottomNavigation() {
		BottomNavigationView navigationView = (BottomNavigationView) findViewById(ResourceIds.bottomNavigation);
		// A reselection listener keeps a tap on the current tab from reaching the selection
		// listener that NavigationUI installs below, so the current screen is not opened again.
		navigationView.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
			@Override
			public void onNavigationItemReselected(MenuItem menuItem) {
				// Reselecting the current item does nothing
			}
		});

		NavController controller = ((NavHostFragment) getSupportFragmentManager()
				.findFragmentById(ResourceIds.navHostFragment)).getNavController();
		NavigationUI.setupWithNavController(navigationView, controller);
	}

	@Override
	public void onBackPressed() {
		navigateBackOrFinish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityAnimationEditor);

		// The launching intent must carry this bundle with parcelable options; both are read
		// without checks.
		Bundle bundle = getIntent().getBundleExtra(ANIMATION_EDITOR_BUNDLE);
		AnimationEditorOptions options = bundle.getParcelable(ANIMATION_EDITOR_OPTIONS);

		// The view model is scoped to this activity, so it outlives configuration changes.
		viewModel = new ViewModelProvider(this).get(AnimationViewModel.class);
		List<Uri> photoUris = loadPhotoUris();
		AnimationBuilder builder = new AnimationBuilder(photoUris);
		builder.setAnimationSize(options.getAnimationSize());
		builder.setFrameRate(options.getDefaultFrameRate());
		// A repeat count applies only to video export; other export types keep the builder's own
		// default.
		if (options.getExportType() == AnimationExportType.VIDEO) {
			builder.setRepeatCount(options.getVideoRepeatCount());
		}
		viewModel.setBuilder(builder);
		viewModel.setOptions(options);

		progressBar = findViewById(ResourceIds.progressBar);
		View backButton = findViewById(ResourceIds.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateBackOrFinish();
			}
		});
		exportButton = findViewById(ResourceIds.exportButton);

		viewModel.getLoadingState()
		         .observe(this, isLoading -> setLoadingState(isLoading));

		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The exporting flag is set before the export call so the view model knows an
				// export is in progress.
				viewModel.setExporting(true);
				viewModel.exportAnimation((file, exception) -> onExported(file, exception));
			}

			private void onExported(File file, Throwable exception) {
				// The export callback can arrive off the main thread, so setting the result and
				// finishing are posted to the UI thread.
				ViewControllerUtils.runOnUiThread(
						AnimationEditorActivity.this,
						new Runnable() {
							@Override
							public void run() {
								if (exception == null) {

									// Asking the media scanner to index the new file lets other
									// apps see the animation.
									MediaScannerConnection.scanFile(
											AnimationEditorActivity.this,
											new String[] { file.toString() },
											null,
											null);

									setAnimationResult(Activity.RESULT_OK, file.toString());
								}
								else {
									// On failure the path is still returned, but with a cancelled
									// result code.
									setAnimationResult(Activity.RESULT_CANCELED, file.toString());
								}

								finish();
							}
						}
				);
			}
		});

		setupBottomNavigation();

		viewModel.getErrorState()
		         .observe(this, hasError -> showLoadingError(hasError));

		// Acquired here and released in onDestroy, so each editor instance holds the stickers
		// manager once.
		CloudStickersManager.acquire(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		CloudStickersManager.release();

		EventBus.release();
		MediaLibrary.release();

		AppContext.release();
		ImageManager.release();
		DeviceManager.release();

		CacheManager.release();
		TransferManager.release();
	}
}
