/*
 * Shows a looping preview of the animation frames above a horizontal row of filter thumbnails, and
 * lets the user apply one filter at a time. The fragment shares AnimationViewModel with its
 * activity. onCreateView marks the model busy and builds the list. onStart loads the frames and
 * observes two values: the preview bitmap, which builds the thumbnail adapter, and the
 * frames-ready flag, which builds the animation and clears the busy flag. A tap asks the view
 * model to apply a filter, and a change in the applied filter rebuilds the animation once frames
 * are ready.
 */
package com.altarel.IMP.animation.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutIds;
import app.res.ResourceIds;

import com.altarel.IMP.animation.AnimationViewModel;
import com.altarel.IMP.photoeditor.filters.FilterAdapter;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlayEditorView;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.IMP.ui.viewcontroller.PlaceholderFactory;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

public class FiltersFragment extends Fragment {
    private RecyclerView filterRecycler;
    private ArrayList<RealTimesFilter> filters;
    private FilterAdapter filterAdapter;

    private AnimationViewModel viewModel;
    private ImageView imageView;
    private AnimationDrawable animationDrawable;
    private FixedAspectRatioLayout aspectRatioLayout;
    private StickeredPhotoOverlayEditorView overlayEditorView;

    /**
     * Runs on each preview bitmap. It releases the old adapter before building one from this
     * bitmap, and it attaches the selected-filter and applied-filter observers only after
     * filterAdapter has been assigned.
     */
    private void showBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        if (filterAdapter != null) {
            filterAdapter.release();
        }
        filterAdapter = new FilterAdapter(bitmap, filters, 0, this::onFilterItemClick);
        viewModel.getSelectedFilter().observe(
                getViewLifecycleOwner(), this::updateSelectedFilter);
        viewModel.getAppliedFilter().observe(
                getViewLifecycleOwner(), this::onFilterChanged);


        filterRecycler.setAdapter(filterAdapter);
    }

    /**
     * Lays the list out horizontally and fills it with ten filters in a fixed display order, with
     * ORIGINAL first.
     */
    private void setupFilterList(View view) {
        filterRecycler = view.findViewById(ResourceIds.filterList);
        filterRecycler.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        filters = new ArrayList<>();
        filters.add(RealTimesFilter.ORIGINAL);
        filters.add(RealTimesFilter.LIVELY_WARM);
        filters.add(RealTimesFilter.LIVELY_FRESH);
        filters.add(RealTimesFilter.INSTANT);
        filters.add(RealTimesFilter.NOSTALGIA);
        filters.add(RealTimesFilter.POSTER);
        filters.add(RealTimesFilter.NOIR);
        filters.add(RealTimesFilter.SEPIA);
        filters.add(RealTimesFilter.AZURE);
        filters.add(RealTimesFilter.SURREAL);

        PlaceholderFactory.initialize(getContext());
    }

    private void updateSelectedFilter(RealTimesFilter filter) {
        filterAdapter.setSelectedFilter(filter);
    }

    /**
     * The argument is the busy flag, so the list is disabled while work runs. The null check
     * covers an update arriving before the recycler is found, because this observer is registered
     * before setupFilterList runs.
     */
    private void setFilterListEnabled(Boolean locked) {
        boolean enabled = !locked;
        if (filterRecycler != null)
            filterRecycler.setEnabled(enabled);
    }

    /**
     * Until the frames are ready this does nothing and leaves the busy flag as it is.
     */
    private void onFilterChanged(RealTimesFilter filter) {
        if (viewModel.getFramesReady().getValue()) {
            rebuildAnimation();
            viewModel.setBusy(false);
        }
    }

    /**
     * Overlay bounds are read in a posted runnable, after the image view has been laid out with
     * the new drawable.
     */
    private void onGifReady(Boolean isReady) {
        rebuildAnimation();
        viewModel.setBusy(false);
        imageView.post(this::updateOverlayBounds);
    }

    /**
     * Stops any running animation and replaces it with a new looping one that has one frame for
     * each frame URI, taking each bitmap from the view model's frame cache. Frame time uses
     * integer milliseconds: 10 fps gives 100 ms, and 30 fps gives 1000 / 30 = 33 ms.
     */
    private void rebuildAnimation() {
        long startTime = SystemClock.elapsedRealtime();
        if (animationDrawable != null && animationDrawable.isRunning())
            animationDrawable.stop();
        animationDrawable = new AnimationDrawable();
        animationDrawable.setOneShot(false);
        List<Uri> uris = viewModel.getFrameUris();
        int frameDuration = 1000 / viewModel.getFrameRate();
        for (Uri uri : uris) {
            Bitmap bitmap =  viewModel.getFrameCache().getBitmap(uri);
            BitmapDrawable frame = new BitmapDrawable(getResources(), bitmap);
            animationDrawable.addFrame(frame, frameDuration);
        }
        imageView.setImageDrawable(animationDrawable);
        animationDrawable.start();
        long encodingTime = SystemClock.elapsedRealtime() - startTime;
        Logger.e("RtAnimationEditor","Encoding GIF finished in " + encodingTime + "ms");
    }

    private void updateOverlayBounds() {
        overlayEditorView.setImageBounds(imageView.getLeft(), imageView.getTop(), imageView.getRight(), imageView.getBottom());
    }

    public static FiltersFragment newInstance() {
        FiltersFragment fragment = new FiltersFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.fragmentFilters, container, false);
        viewModel =
                new ViewModelProvider(requireActivity()).get(AnimationViewModel.class);
        // The model stays busy until the frames are ready, which keeps the filter list disabled
        // through the busy observer.
        viewModel.setBusy(true);
        imageView = view.findViewById(ResourceIds.animationImage);
        aspectRatioLayout = view.findViewById(ResourceIds.aspectRatioLayout);
        aspectRatioLayout.setAspectRatioWidth(viewModel.getImageSize().getWidth());
        aspectRatioLayout.setAspectRatioHeight(viewModel.getImageSize().getHeight());
        overlayEditorView = view.findViewById(ResourceIds.overlayEditor);
        overlayEditorView.setLayout(viewModel.getOverlayLayout());
        viewModel.getBusy().observe(
                getViewLifecycleOwner(), this::setFilterListEnabled);
        setupFilterList(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (filterAdapter != null) {
            filterAdapter.release();
        }
    }

    /**
     * Ignores taps while busy and taps on the filter that is already selected. Otherwise it sets
     * busy before applying the filter, so further taps are dropped until a rebuild clears the
     * flag.
     */
    public void onFilterItemClick(final RealTimesFilter filter) {
        if (viewModel.getBusy().getValue() || filterAdapter.getSelectedFilter() == filter)
            return;
        viewModel.setBusy(true);
        viewModel.applyFilter(filter);
    }

    @Override
    public void onStart() {
        super.onStart();
        viewModel.loadFrames();
        viewModel.getPreviewBitmap().observe(
                getViewLifecycleOwner(), this::showBitmap);
        viewModel.getFramesReady().observe(
                getViewLifecycleOwner(), this::onGifReady);
    }
}
