/*
 * Runs the crop editor screen. It shows a progress overlay until the host's bitmap is loaded into
 * the crop view. It then fills a horizontal list of aspect ratios; a selected ratio goes to the
 * crop view and its label is reported to the host's broadcast event. The crop view's
 * strategy-change callbacks toggle the progress overlay and the apply button, so apply is disabled
 * while a change runs. Apply asks the crop view for the cropped bitmap and hands it, or the
 * failure, to the host on the UI thread.
 */
package app.brightness;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.photoeditor.crop.AspectRatioAdapter;
import com.altarel.IMP.photoeditor.crop.CropImageView;
import com.altarel.widget.FadingProgressBar;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;

import app.editor.BaseEditorFragment;
import app.editor.EditorHost;

/**
 * Edit UI for cropping with selectable aspect ratios.
 */
public class CropFragment extends BaseEditorFragment
        implements CropImageView.StrategyChangeListener, AspectRatioAdapter.OnRatioSelectedListener {
    
    private View progressContainer;
    private FadingProgressBar progressBar;
    private View applyButton;
    private CropImageView cropView;
    private RecyclerView ratioList;
    private AspectRatioAdapter ratioAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                LayoutIds.cropEditor, container, false);
        rootView.setClickable(true);  // Make sure the clicks do not make it to the bottom layers.

        progressContainer = rootView.findViewById(ResourceIds.progressContainer);
        progressBar = (FadingProgressBar) rootView.findViewById(ResourceIds.progressBar);
        
        cropView = (CropImageView) rootView.findViewById(ResourceIds.cropImageView);
        cropView.setStrategyChangeListener(this);
                
        ratioList = (RecyclerView) rootView.findViewById(ResourceIds.ratioList);
        ratioList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        
        // Progress stays visible from creation until loadImage finishes with a non-null bitmap; if
        // the host has no bitmap, nothing here hides it.
        setProgressVisible(true);

        TextView txv = (TextView) rootView.findViewById(ResourceIds.title);
        txv.setText(StringResIds.cropTitle);

        rootView.findViewById(ResourceIds.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onEditResultCancel();
            }
        });

        initCommonViews(rootView);
                
        applyButton = rootView.findViewById(ResourceIds.applyButton);
        applyButton.setEnabled(true);
        applyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps while the crop view reports it cannot crop are ignored, so no progress is
                // shown and nothing is sent to the host.
                if (!cropView.canCrop()) {
                    return;
                }
                
                setProgressVisible(true);
                
                cropView.crop(new CropImageView.CropCallback() {
                    @Override
                    public void onCropResult(final Bitmap result, final Exception exc) {
                        // The host is checked when the result arrives rather than when apply was
                        // tapped, because it may have been cleared while cropping ran; the result
                        // is then dropped, otherwise it is delivered on the UI thread along with
                        // any exception.
                        if (host != null) {
                            host.postOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    host.onEditResult(result, exc);
                                }
                            });
                        }
                    }
                });
            }
        });

        // Loading is posted so it runs on the UI thread after onCreateView has returned and the
        // view hierarchy is in place.
        rootView.post(new Runnable() {
            
            @Override
            public void run() {
                loadImage(host.getBitmap());
            }
        });

        return rootView;
    }
    
    private void setProgressVisible(boolean visible) {
        progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            progressBar.show();
        }
        else {
            progressBar.hide();
        }
    }

    @Override
    public void onStrategyChangeStarted() {
        setProgressVisible(true);
        // Apply stays disabled until onStrategyChangeFinished re-enables it, so a crop cannot
        // start in the middle of a strategy change.
        applyButton.setEnabled(false);
    }

    @Override
    public void onStrategyChangeFinished() {
        setProgressVisible(false);
        applyButton.setEnabled(true);
    }

    /**
     * Called when an aspect ratio is selected.
     * @param ratio the aspect ratio
     */
    @Override
    public void onAspectRatioSelected(float ratio, String string) {
        cropView.setAspectRatio(ratio);
        
        // The host is copied to a local so that the null check and the call use the same
        // reference.
        EditorHost host = this.host;
        if (host != null) {
            host.getBroadcastEvent().reportAspectRatio(string);
        }
    }
    
    /**
     * Each call replaces the crop view's image and installs a fresh ratio adapter, so every
     * onBitmapUpdated rebuilds the ratio list around the new image's own ratio.
     */
    void loadImage(Bitmap bmp) {
        if (bmp == null) {
            return;
        }
        
        // The cast before dividing avoids integer division: a 4000 by 3000 image gives 1.333
        // rather than 1.
        float defaultRatio = (float) bmp.getWidth() / bmp.getHeight();
        
        // 25 density-independent pixels converted to pixels and truncated, for example 50 at
        // density 2.0, or 65 at density 2.625 (65.625 truncated).
        int spacing = (int)(25.0f * getResources().getDisplayMetrics().density);
        
        cropView.setImageBitmap(bmp);
        
        ratioAdapter = new AspectRatioAdapter();
        ratioAdapter.setOriginalRatio(defaultRatio);
        
        // Spacing.
        ratioAdapter.setSpacing(spacing);
        
        ratioAdapter.setListener(this);
        ratioList.setAdapter(ratioAdapter);
        
        setProgressVisible(false);
    }
    
    @Override
    public void onBitmapUpdated(Bitmap bitmap, boolean obscured) {
        loadImage(bitmap);
    }
}
