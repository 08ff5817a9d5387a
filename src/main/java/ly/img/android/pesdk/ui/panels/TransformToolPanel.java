/*
 * Drives the crop and rotation controls. It turns crop mode on in TransformSettings when attached
 * and off again before detaching. Its optional views all act on that same TransformSettings
 * instance. The slider sets rotation between -45 and 45, negating the angle whenever the image is
 * flipped. The aspect list is filled from UiConfigAspect; a tap writes the chosen CropAspectAsset
 * back, or resets the crop when the reset item is tapped. The start and end buttons run the
 * settings' start and end actions. TransformSettings is the only settings class listed for this
 * panel's history. Showing and exiting use a 300 ms fade-and-slide animation.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.AdapterBase;
import ly.img.android.pesdk.ui.model.state.UiConfigAspect;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.panels.item.AspectOption;
import ly.img.android.pesdk.ui.panels.item.CropAspectItem;
import ly.img.android.pesdk.ui.widgets.AdjustSlider;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.ImageSourceView;
import ly.img.android.pesdk.utils.ViewAnimatorListener;

/**
 * TransformSettings Panel to controls the class  {@link ly.img.android.pesdk.backend.model.state.TransformSettings}
 */
public class TransformToolPanel extends AbstractToolPanel implements AdapterBase.OnItemClickListener<AbstractIdItem>,
    View.OnClickListener, AdjustSlider.ChangeListener {
  private static final int layoutResId = PanelResources.CropTypes.transformPanel;
  private ImageSourceView startImageView;
  private ImageSourceView endImageView;
  private AdjustSlider slider;
  private HorizontalListView listView;
  private AdapterBase listAdapter;
  private TransformSettings transformSettings;
  private AssetConfig assetConfig;
  private UiConfigAspect uiConfigAspect;

  @Keep
  public TransformToolPanel(StateHandler stateHandler) {
    super(stateHandler);
    assetConfig = stateHandler.getStateModel(AssetConfig.class);
    uiConfigAspect = stateHandler.getStateModel(UiConfigAspect.class);
    transformSettings = stateHandler.getStateModel(TransformSettings.class);
  }

  @Override
  protected int getLayoutResource() {
    return layoutResId;
  }

  @Override
  protected Class<? extends Settings>[] getHistorySettings() {
    // Only TransformSettings is named here, so it is the single settings class tied to this
    // panel's history.
    return new Class[]{
        TransformSettings.class,
    };
  }

  @Override
  protected void onAttached(Context context, View view) {
    super.onAttached(context, view);
    // Crop mode is switched on before any view is looked up, and onBeforeDetach switches it off
    // again.
    transformSettings.setCropMode(true);
    slider = (AdjustSlider) view.findViewById(PanelResources.Ids.slider);
    listView = (HorizontalListView) view.findViewById(PanelResources.Ids.aspectList);
    startImageView = (ImageSourceView) view.findViewById(PanelResources.Ids.startButton);
    endImageView = (ImageSourceView) view.findViewById(PanelResources.Ids.endButton);

    // Each view may be missing from the layout, so every setup step checks for null first.
    if (startImageView != null) {
      startImageView.setImageSource(ImageSource.create(PanelResources.Drawables.startIcon));
      startImageView.setOnClickListener(this);
    }
    if (endImageView != null) {
      endImageView.setImageSource(ImageSource.create(PanelResources.Drawables.endIcon));
      endImageView.setOnClickListener(this);
    }

    if (slider != null) {
      // The range is set before updateSliderValue applies the current angle. The listener is
      // attached last, so this initial value is not sent back through onValueChanged.
      slider.setMin(-45);
      slider.setMax(45);
      updateSliderValue();
      slider.setChangeListener(this);
    }

    if (listView != null) {
      // listAdapter is created only here. The initial selection is found by the current aspect's
      // versioned id.
      listAdapter = new AdapterBase();
      listAdapter.setData(uiConfigAspect.getAspectList());
      listAdapter.setSelection(uiConfigAspect.getAspectList().findById(transformSettings.getAspect().getVersionedId()));
      listAdapter.setOnItemClickListener(this);
      listView.setAdapter(listAdapter);
    }

    if (slider != null) {
      int[] location = new int[2]; // we need a absoluted coordinates for the stageView
      slider.getLocationOnScreen(location);
      // location[1] is the slider's top edge in screen y coordinates; it is passed to the
      // inherited updateStageOverlapping.
      updateStageOverlapping(location[1]);
    }
  }

  @Override
  protected int onBeforeDetach(View view, boolean hideTransition) {
    // Crop mode is cleared before the base class handles the detach.
    transformSettings.setCropMode(false);
    return super.onBeforeDetach(view, hideTransition);
  }

  @Override
  public void onItemClick(AbstractIdItem item) {
    // The clicked item is first looked up in the configured CropAspectAsset map. The reset id is
    // checked only when no asset is found there, so an item that has an aspect asset is never
    // taken as the reset action.
    CropAspectAsset cropAspectAsset = item.findAsset(assetConfig.getConfigMap(CropAspectAsset.class));
    if (cropAspectAsset != null) {
      transformSettings.setAspect(cropAspectAsset);
    } else if ("imgly_crop_reset".equals(item.getId())) {
      transformSettings.resetCrop();
    }
  }

  @Override
  protected void onDetached() {

  }

  @Override
  public void onClick(View v) {
    // The two buttons are told apart by view id; a click from any other view does nothing.
    if (v.getId() == PanelResources.Ids.endButton) {
      transformSettings.performEndAction();
    } else if (v.getId() == PanelResources.Ids.startButton) {
      transformSettings.performStartAction();
    }
  }

  @Override
  protected Animator createExitAnimator(View v) {

    // Fades the view out while sliding it down by its own height; both parts run together over 300
    // ms.
    AnimatorSet set = new AnimatorSet();
    set.playTogether(
        ObjectAnimator.ofFloat(v, "alpha", 1, 0),
        ObjectAnimator.ofFloat(v, "translationY", 0, v.getHeight())
    );
    set.addListener(new ViewAnimatorListener(v));
    set.setDuration(300);
    return set;
  }

  @Override
  protected Animator createShowAnimator(View v) {

    // The reverse of the exit animation: the view starts one view height below its place and fades
    // in as it slides back to 0.
    AnimatorSet set = new AnimatorSet();
    set.playTogether(
        ObjectAnimator.ofFloat(v, "alpha", 0, 1),
        ObjectAnimator.ofFloat(v, "translationY", v.getHeight(), 0)
    );
    set.addListener(new ViewAnimatorListener(v));
    set.setDuration(300);
    return set;
  }

  /**
   * Marks the current aspect in the list and scrolls to it. The scroll target is two positions
   * before the selection, clamped at 0: selection 5 scrolls to 3, and selection 1 scrolls to 0.
   * Requires that onAttached found the list view, because listAdapter is only created there.
   */
  protected void updateSelectedAspect() {
    AbstractAsset asset = transformSettings.getAspect();

    CropAspectItem abstractAspectItem = (CropAspectItem) uiConfigAspect.getAspectList().findById(asset.getVersionedId());

    // An AspectOption is also told the asset's versioned id through selectId, then redrawn so the
    // list shows that choice.
    if (abstractAspectItem instanceof AspectOption) {
      ((AspectOption) abstractAspectItem).selectId(asset.getVersionedId());
      listAdapter.invalidateItem(abstractAspectItem);
    }
    listAdapter.setSelection(abstractAspectItem);
    listView.scrollToPosition(Math.max(listAdapter.getSelectedPosition() - 2, 0));
  }

  /**
   * Shows the negated angle on a flipped image: an angle of 10 appears as -10. onValueChanged
   * undoes the same negation, so the two stay inverse. Needs a non-null slider.
   */
  protected void updateSliderValue() {
    if (transformSettings.isFlipped()) {
      slider.setValue(-transformSettings.getRotationAngle());
    } else {
      slider.setValue(transformSettings.getRotationAngle());
    }
  }

  @Override
  public void onValueChanged(AdjustSlider slider, float value, boolean inputUser) {
    if (transformSettings.isFlipped()) {
      transformSettings.setRotationAngle(-value);
    } else {
      transformSettings.setRotationAngle(value);
    }

  }
}
