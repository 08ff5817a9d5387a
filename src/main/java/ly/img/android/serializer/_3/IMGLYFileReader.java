/*
 * Reads an editor document from JSON, deserialized by Jackson into PESDKFile, and writes its
 * operations into the settings objects of a StateProvider. Each readJson overload deserializes its
 * input and hands it to parseFile. parseFile can first set the embedded base64 image as the load
 * source, then measures the loaded image and runs the section parsers in a fixed order: custom
 * assets, transform and orientation, adjustments, filter, layers, focus and trim. The transform
 * step fills shared instance state that the layer and focus readers use to place points, sizes and
 * angles, so it must run before them: a crop-to-image mapping, a crop scale, a horizontal flip
 * flag and a rotation. Asset identifiers are resolved through AssetConfig together with the file's
 * version. A missing asset leaves a setting unchanged or drops a layer, except that a text layer
 * is still built without its font.
 */
package ly.img.android.serializer._3;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.ParseException;
import java.util.List;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.brush.models.Brush;
import ly.img.android.pesdk.backend.brush.models.PaintChunk;
import ly.img.android.pesdk.backend.brush.models.Painting;
import ly.img.android.pesdk.backend.filter.FilterAsset;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.config.BlendModeAsset;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.config.TextStickerConfig;
import ly.img.android.pesdk.backend.model.config.SemVersion;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.BrushSettings;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.OverlaySettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.TrimSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateProvider;
import ly.img.android.pesdk.backend.text_design.layout.TextDesign;
import ly.img.android.pesdk.ui.model.state.UiConfigSticker;
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem;
import ly.img.android.pesdk.utils.DataSourceArrayList;
import ly.img.android.pesdk.utils.DataUtils;
import ly.img.android.serializer._3._0._0.PESDKFile;
import ly.img.android.serializer._3._0._0.PESDKFileAdjustments;
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOperation;
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOptions;
import ly.img.android.serializer._3._0._0.PESDKFileAssetLibrary;
import ly.img.android.serializer._3._0._0.PESDKFileAssets;
import ly.img.android.serializer._3._0._0.PESDKFileBrushFace;
import ly.img.android.serializer._3._0._0.PESDKFileBrushOptions;
import ly.img.android.serializer._3._0._0.PESDKFileBrushSprite;
import ly.img.android.serializer._3._0._0.PESDKFileFilterOperation;
import ly.img.android.serializer._3._0._0.PESDKFileFilterOptions;
import ly.img.android.serializer._3._0._0.PESDKFileFocusOperation;
import ly.img.android.serializer._3._0._0.PESDKFileFocusOptions;
import ly.img.android.serializer._3._0._0.PESDKFileFrameSprite;
import ly.img.android.serializer._3._0._0.PESDKFileFrameSpriteOptions;
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocus;
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocusOptions;
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocus;
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocusOptions;
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocus;
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocusOptions;
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOperation;
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySprite;
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySpriteOptions;
import ly.img.android.serializer._3._0._0.PESDKFilePath;
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocus;
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocusOptions;
import ly.img.android.serializer._3._0._0.PESDKFileSprite;
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOperation;
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOptions;
import ly.img.android.serializer._3._0._0.PESDKFileStickerAsset;
import ly.img.android.serializer._3._0._0.PESDKFileStickerSprite;
import ly.img.android.serializer._3._0._0.PESDKFileStickerSpriteOptions;
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSprite;
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSpriteOptions;
import ly.img.android.serializer._3._0._0.PESDKFileTextSprite;
import ly.img.android.serializer._3._0._0.PESDKFileTextSpriteOptions;
import ly.img.android.serializer._3._0._0.PESDKFileTransformOperation;
import ly.img.android.serializer._3._0._0.PESDKFileTransformOptions;
import ly.img.android.serializer._3._0._0.PESDKFileTrimOperation;
import ly.img.android.serializer._3._0._0.PESDKFileTrimOptions;
import ly.img.android.serializer._3._0._0.PESDKFileVector;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class IMGLYFileReader {
    // The parsed document, assigned by parseFile; every parse step reads its operations from this
    // field, so none of them may run before it is set.
    private PESDKFile file;
    // AssetConfig fetched once in the constructor; the lookups of filters, frames, overlays, blend
    // modes, stickers, text designs, fonts and crop aspects go through it.
    private AssetConfig config;
    // Pixel bounds of the loaded image, from (0,0) to its width and height. loadImageInfo fills
    // it; the crop scale, the crop aspect test and the default text design padding read it.
    private MultiRect imageRect;
    // Aspect ratio of imageRect, left at 1 until loadImageInfo runs. Relative x values are
    // multiplied by it before angles or lengths are taken and divided back afterwards, so that x
    // and y are measured in one unit.
    private double imageAspect = 1;
    // Index of x in a flat [x, y] point array; Y below is the index of y.
    private static final int X = 0;
    private static final int Y = 1;
    // Rotation used by toImageDegrees. parseTransformationAndOrientation first stores the
    // orientation angle here and finally replaces it with orientation plus straighten angle,
    // negated when the crop is flipped.
    private float cropRotationValue = 0;
    // Factor that turns sizes given relative to the crop into sizes relative to the image.
    // parseTransformationAndOrientation sets it, and it scales focus radii and blur, brush sizes
    // and layer sizes.
    private double cropScaleValue = 1.f;
    // Horizontal flip left on the crop after any vertical flip has been folded into a 180 degree
    // turn; each layer reader XORs it with the layer's own horizontal flip.
    private boolean cropIsHorizontalFlipped = false;
    // Mapping from the file's crop-relative point space into relative image space. It is rebuilt
    // on each parse and applied to focus points, brush paths and layer positions.
    private Transformation cropToImageCordMatrix = Transformation.identity();
    // Version parsed from the file; it is passed with each identifier to the config maps'
    // getAsset.
    private SemVersion semVersion = null;
    private StateProvider settingsList;

    /**
     * @param settingsList The settingsList where the infos will be loaded to
     */
    @SuppressWarnings("WeakerAccess")
    public IMGLYFileReader(StateProvider settingsList) {
        this.settingsList = settingsList;

        // Cached once per reader; parseAssets fetches AssetConfig again through the same
        // getSettings call.
        config = settingsList.getSettings(AssetConfig.class);
    }

    /**
     * Load the base information of the loaded bitmap
     */
    private void loadImageInfo() {
        // The load state is used to measure the image that will actually be edited, not a size
        // stored in the file.
        LoadState loadSettings = settingsList.getSettings(LoadSettings.class).getStateModel(LoadState.class);

        // loadSource is called before the size is read, so a source set by parseFile is the one
        // measured; parseFile therefore sets the source first and calls this method right after.
        loadSettings.loadSource();

        // Integer pixel bounds, e.g. a 4000 by 3000 image gives a rect from (0,0) to (4000,3000).
        imageRect = MultiRect.obtainWithInts(0, 0, loadSettings.getImageSize().width, loadSettings.getImageSize().height);
        imageAspect = imageRect.computeAspectRatio();
    }

    // Largest difference allowed between the crop's pixel aspect and a crop aspect asset's ratio
    // for them to count as equal; e.g. 1.339 matches a ratio of 1.3333, but 1.35 does not.
    final float tolerance = 0.01f;

    /**
     * Load the Adjustment part
     */
    @SuppressWarnings("unchecked")
    private void parseAdjustments() {
        // Catching NoClassDefFoundError lets the rest of the file load when a class this step
        // needs cannot be loaded at runtime; the filter, focus, layer and trim steps use the same
        // guard.
        try {
            PESDKFileAdjustmentsOperation adjustmentOp = file.getOperation(PESDKFileAdjustmentsOperation.class);

            // A file without an adjustments operation, or one without options, leaves the color
            // adjustment settings as they are.
            if (adjustmentOp != null) {
                PESDKFileAdjustmentsOptions adjustments = adjustmentOp.getOptions();
                if (adjustments != null) {
                    // Each value below is written only when present in the file, so absent values
                    // keep their current setting.
                    ColorAdjustmentSettings adjustmentSettings = settingsList.getSettings(ColorAdjustmentSettings.class);
                    if (adjustments.getGamma() != null) {
                        float gamma = adjustments.getGamma().floatValue();

                        // A positive file gamma is shifted up by one; any other value is halved
                        // first: 0.4 becomes 1.4, 0 becomes 1 and -0.4 becomes 0.8.
                        if (gamma > 0) {
                            gamma += 1f;
                        } else {
                            gamma *= 0.5f;
                            gamma += 1f;
                        }
                        adjustmentSettings.setGamma(gamma);

                    }

                    if (adjustments.getWhites() != null) {
                        float whites = adjustments.getWhites().floatValue();
                        adjustmentSettings.setWhites(whites);
                    }

                    if (adjustments.getBlacks() != null) {
                        float blacks = adjustments.getBlacks().floatValue();
                        adjustmentSettings.setBlacks(blacks);
                    }

                    if (adjustments.getTemperature() != null) {
                        float temperature = adjustments.getTemperature().floatValue();
                        adjustmentSettings.setTemperature(temperature);
                    }

                    if (adjustments.getClarity() != null) {
                        float clarity = adjustments.getClarity().floatValue();
                        adjustmentSettings.setClarity(clarity);
                    }

                    if (adjustments.getShadows() != null) {
                        float shadows = adjustments.getShadows().floatValue();
                        // The file's shadows value is doubled, e.g. 0.3 is stored as 0.6.
                        shadows *= 2f;
                        adjustmentSettings.setShadow(shadows);
                    }

                    if (adjustments.getContrast() != null) {
                        float contrast = adjustments.getContrast().floatValue();
                        // Only positive contrast is doubled: 0.25 becomes 0.5 while -0.25 stays
                        // -0.25. readStickerSprite applies the same rule to sticker adjustments.
                        if (contrast > 0) {
                            contrast *= 2;
                        }
                        adjustmentSettings.setContrast(contrast);
                    }

                    if (adjustments.getExposure() != null) {
                        float exposure = adjustments.getExposure().floatValue();
                        adjustmentSettings.setExposure(exposure);
                    }

                    if (adjustments.getHighlights() != null) {
                        float highlights = adjustments.getHighlights().floatValue();
                        adjustmentSettings.setHighlight(highlights);
                    }

                    if (adjustments.getSaturation() != null) {
                        float saturation = adjustments.getSaturation().floatValue();
                        adjustmentSettings.setSaturation(saturation);
                    }

                    if (adjustments.getBrightness() != null) {
                        float brightness = adjustments.getBrightness().floatValue();
                        adjustmentSettings.setBrightness(brightness);
                    }

                    if (adjustments.getSharpness() != null) {
                        float sharpness = adjustments.getSharpness().floatValue();
                        adjustmentSettings.setSharpness(sharpness);
                    }

                }
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * Load the Asset part
     */
    private void parseAssets() {
        // Custom assets are read only when the state provider has ALLOW_CUSTOM_ASSET; otherwise
        // the file's asset library is ignored.
        if (settingsList.hasFeature(Feature.ALLOW_CUSTOM_ASSET)) {
            AssetConfig config = settingsList.getSettings(AssetConfig.class);

            PESDKFileAssetLibrary assetLibrary = file.getAssetLibrary();
            // A missing asset library or asset list ends this step without error; later steps
            // still run.
            if (assetLibrary == null) {
                return;
            }
            PESDKFileAssets assets = assetLibrary.getAssets();
            if (assets == null) {
                return;
            }

            // read custom stickers from json and store them
            List<PESDKFileStickerAsset> stickerAssets = assets.getStickerAssets();
            if (stickerAssets != null) {
                DataSourceArrayList<ImageStickerAsset> stickers = new DataSourceArrayList<>();
                for (PESDKFileStickerAsset stickerAsset : stickerAssets) {
                    // Sticker assets without raster data are skipped; each one with raster data is
                    // built from its base64 payload under the file's identifier.
                    if (stickerAsset.getRaster() != null) {
                        ImageStickerAsset stickerPart = ImageStickerAsset.createFromBase64(
                                stickerAsset.getIdentifier(),
                                stickerAsset.getRaster().getData());

                        // add custom stickers
                        stickers.add(stickerPart);
                        // Registering the sticker through AssetConfig here, before parseLayer
                        // runs, puts it in place before sticker sprites are looked up by
                        // identifier.
                        config.addAssets(stickerPart);
                    }
                }

                // set custom stickers to UiConfig
                try {
                    // The same stickers are also added as personal stickers to the sticker UI
                    // config; if that class cannot be loaded, the assets stay registered and only
                    // this part is skipped.
                    UiConfigSticker settings = settingsList.getSettings(UiConfigSticker.class);
                    for (ImageStickerAsset stickerAsset : stickers) {
                        settings.addPersonalSticker(ImageStickerItem.createFromAsset(stickerAsset));
                    }
                } catch (NoClassDefFoundError exception) {
                    // UI module is not available
                }

            }
        }
    }

    /**
     * This method is called on parse a given file
     *
     * @param file      the given file
     * @param loadImage check if the src should be load to the stateHandler
     * @throws ParseException
     */
    private void parseFile(PESDKFile file, Boolean loadImage) throws ParseException {
        // Stored first because every parse step below reads the document from this field.
        this.file = file;
        // Parsed once here and reused by each asset lookup in the later steps.
        this.semVersion = SemVersion.parse(file.getVersion());

        // loadImage is a Boolean, so a null value throws a NullPointerException at unboxing; the
        // single-argument readJson overloads pass false.
        if (loadImage) {
            String base64ImageString = file.getImage().getData();
            // The load source is replaced only when the embedded image carries data; otherwise the
            // source already set on LoadSettings is the one measured next.
            if (base64ImageString != null) {
                settingsList.getSettings(LoadSettings.class).setSource(DataUtils.toBytes(base64ImageString));
            }
        }

        // Must come before the transform step, which needs imageRect and imageAspect.
        loadImageInfo();

        // load custom asset
        parseAssets();
        // Must run before parseLayer and parseFocus, which use the crop mapping, scale, flip flag
        // and rotation that this step computes.
        parseTransformationAndOrientation();
        parseAdjustments();
        parseFilter();
        parseLayer();
        parseFocus();
        parseTrim();
    }

    private void parseFilter() {
        try {
            PESDKFileFilterOperation filterOperation = file.getOperation(PESDKFileFilterOperation.class);

            if (filterOperation != null) {
                PESDKFileFilterOptions filter = filterOperation.getOptions();

                if (filter != null) {
                    String identifier = filter.getIdentifier();

                    // The identifier is resolved together with the file's version; an unknown
                    // identifier yields null.
                    FilterAsset filterPart = (FilterAsset) config.getConfigMap(FilterAsset.class).getAsset(identifier, semVersion);

                    FilterSettings settings = settingsList.getSettings(FilterSettings.class);
                    if (filterPart != null) {
                        // The filter asset is replaced only when the identifier resolves, but the
                        // intensity below is written in either case.
                        settings.setProperty(filterPart);
                    }
                    settings.setIntensity(filter.getIntensity().floatValue());
                }
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    private void parseFocus() {
        try {
            PESDKFileFocusOperation focusOperation = file.getOperation(PESDKFileFocusOperation.class);

            if (focusOperation != null) {
                // focus check
                PESDKFileFocusOptions options = focusOperation.getOptions();
                if (options == null) {
                    return;
                }

                // The options hold exactly one focus kind; its tag selects the parser, and the
                // value is cast to that kind. An unlisted tag writes no focus.
                switch (options.oneOf()) {
                    case MIRRORED:
                        parseMirroredFocus((PESDKFileMirroredFocus) options.getValue());
                        break;
                    case RADIAL:
                        parseRadialFocus((PESDKFileRadialFocus) options.getValue());
                        break;
                    case LINEAR:
                        parseLinearFocus((PESDKFileLinearFocus) options.getValue());
                        break;
                    case GAUSSIAN:
                        parseGaussianFocus((PESDKFileGaussianFocus) options.getValue());
                        break;
                    default:
                        break;
                }
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    private void parseGaussianFocus(PESDKFileGaussianFocus fileGaussianFocusOptions) {
        try {
            PESDKFileGaussianFocusOptions focus = fileGaussianFocusOptions.getOptions();
            if (focus != null) {
                FocusSettings settings = settingsList.getSettings(FocusSettings.class);
                settings.setFocusMode(FocusSettings.MODE.GAUSSIAN);
                // Intensity is the file's blur radius times 20, e.g. 0.05 gives 1.0.
                settings.setIntensity(focus.getBlurRadius().floatValue() * 20.0f);

            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    private void parseLayer() {
        try {
            PESDKFileSpriteOperation spriteOperation = file.getOperation(PESDKFileSpriteOperation.class);

            if (spriteOperation != null) {
                PESDKFileSpriteOptions spriteList = spriteOperation.getOptions();
                // Missing sprite options end the step without touching the layer list.
                if (spriteList == null) {
                    return;
                }

                LayerListSettings layerList = settingsList.getSettings(LayerListSettings.class);

                // Sprites are read and added in file order; null entries are skipped.
                for (PESDKFileSprite sprite : spriteList.getSprites()) {
                    if (sprite == null) {
                        continue;
                    }
                    LayerListSettings.LayerSettings layerSettings = null;
                    // This inner guard limits a class loading failure to one sprite, so the
                    // remaining sprites are still read.
                    try {
                        switch (sprite.oneOf()) {
                            case BRUSH:
                                layerSettings = readBrushSprite((PESDKFileBrushSprite) sprite.getValue());
                                break;
                            case FRAME:
                                layerSettings = readFrameSprite((PESDKFileFrameSprite) sprite.getValue());
                                break;
                            case OVERLAY:
                                layerSettings = readOverlaySprite((PESDKFileOverlaySprite) sprite.getValue());
                                break;
                            case STICKER:
                                layerSettings = readStickerSprite((PESDKFileStickerSprite) sprite.getValue());
                                break;
                            case TEXT:
                                layerSettings = readTextSprite((PESDKFileTextSprite) sprite.getValue());
                                break;
                            case TEXT_DESIGN:
                                layerSettings = readTextDesignSprite((PESDKFileTextDesignSprite) sprite.getValue());
                                break;
                            default:
                                break;
                        }

                        // A reader returns null when its options are missing or its asset does not
                        // resolve, and then no layer is added.
                        if (layerSettings != null) {
                            layerList.addLayer(layerSettings);
                        }
                    } catch (NoClassDefFoundError e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    private void parseLinearFocus(PESDKFileLinearFocus fileLinearFocusOptions) {
        try {
            PESDKFileLinearFocusOptions focus = fileLinearFocusOptions.getOptions();
            if (focus != null) {
                float[] start = focus.getStart().getValue();
                float[] end = focus.getEnd().getValue();
                // Both points are taken from crop space into image space before any length or
                // angle is measured.
                cropToImageCordMatrix.mapPoints(start);
                cropToImageCordMatrix.mapPoints(end);
                // x is scaled by imageAspect so that the angle and length treat both axes in one
                // unit.
                double diffX = end[X] * imageAspect - start[X] * imageAspect;
                double diffY = end[Y] - start[Y];
                // The direction of the start-to-end line plus 90 degrees. With imageAspect 1,
                // start (0.5, 0.2) and end (0.5, 0.8) give atan2(0.6, 0) = 90 and a rotation of
                // 180.
                double rotation = Math.toDegrees(Math.atan2(diffY, diffX)) + 90;
                // Length of that line; in the example 0.6, which becomes an inner radius of 0.3
                // and an outer radius of 0.6, each multiplied by cropScaleValue.
                double diamiter = Math.sqrt(diffX * diffX + diffY * diffY);

                FocusSettings settings = settingsList.getSettings(FocusSettings.class);
                settings.setFocusMode(FocusSettings.MODE.LINEAR);
                // Blur is the file radius times 20 times cropScaleValue, e.g. 0.05 with a scale of
                // 0.5 gives 0.5.
                settings.setIntensity((float) (focus.getBlurRadius() * 20.0 * cropScaleValue));

                // The linear focus is anchored at the mapped start point, not at the midpoint.
                settings.setFocus(
                        start[X], start[Y],
                        (float) rotation, diamiter / 2 * cropScaleValue, diamiter * cropScaleValue);
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    private void parseMirroredFocus(PESDKFileMirroredFocus fileMirroredFocusOptions) {
        try {
            PESDKFileMirroredFocusOptions focus = fileMirroredFocusOptions.getOptions();
            if (focus != null) {
                float[] start = focus.getStart().getValue();
                float[] end = focus.getEnd().getValue();
                cropToImageCordMatrix.mapPoints(start);
                cropToImageCordMatrix.mapPoints(end);
                double diffX = end[X] * imageAspect - start[X] * imageAspect;
                double diffY = end[Y] - start[Y];
                // No 90 degree offset here: the rotation is the direction of the start-to-end line
                // itself.
                double rotation = Math.toDegrees(Math.atan2(diffY, diffX));

                double innerRadius = focus.getSize().floatValue();
                // The outer edge lies gradientSize beyond the inner one; e.g. size 0.1 and
                // gradient 0.05 give radii of 0.1 and 0.15 before cropScaleValue.
                double outerRadius = innerRadius + focus.getGradientSize().floatValue();

                FocusSettings settings = settingsList.getSettings(FocusSettings.class);
                settings.setFocusMode(FocusSettings.MODE.MIRRORED);
                settings.setIntensity((float) (focus.getBlurRadius() * 20.0 * cropScaleValue));

                // The mirrored focus is centered on the midpoint of the two mapped points.
                settings.setFocus(
                        (start[X] + end[X]) / 2, (start[Y] + end[Y]) / 2,
                        (float) rotation, innerRadius * cropScaleValue, outerRadius * cropScaleValue);
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    private void parseRadialFocus(PESDKFileRadialFocus fileRadialFocusOptions) {
        try {
            PESDKFileRadialFocusOptions focus = fileRadialFocusOptions.getOptions();
            if (focus != null) {
                float[] start = focus.getStart().getValue();
                float[] end = focus.getEnd().getValue();
                cropToImageCordMatrix.mapPoints(start);
                cropToImageCordMatrix.mapPoints(end);
                double diffX = end[X] * imageAspect - start[X] * imageAspect;
                double diffY = end[Y] - start[Y];
                double rotation = ((float) Math.toDegrees(Math.atan2(diffY, diffX)));
                // The start-to-end distance is the inner radius, with a floor of 0.01 so that
                // coincident points still give a nonzero radius.
                double diamiter = Math.max(Math.sqrt(diffX * diffX + diffY * diffY), 0.01);

                double gradientRadius = focus.getGradientRadius().floatValue();
                // The outer radius adds gradientRadius, e.g. a distance of 0.2 and a gradient of
                // 0.1 give 0.3; both radii are then multiplied by cropScaleValue.
                double outerRadius = gradientRadius + diamiter;

                FocusSettings settings = settingsList.getSettings(FocusSettings.class);
                settings.setFocusMode(FocusSettings.MODE.RADIAL);
                settings.setIntensity(focus.getBlurRadius().floatValue() * 20.0f);

                // The center is the mapped start point; the end point only sets the rotation and
                // the radius.
                settings.setFocus(
                        start[X], start[Y], (float) rotation,
                        diamiter * cropScaleValue, outerRadius * cropScaleValue);
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * Load the Transforms and Orientation
     */
    private void parseTransformationAndOrientation() {
        // Either operation may be absent: without orientation there is no quarter turn or flip,
        // and without a transform the crop is built from the image bounds alone.
        PESDKFileTransformOperation transformOp = file.getOperation(PESDKFileTransformOperation.class);
        PESDKFileOrientationOperation orientationOp = file.getOperation(PESDKFileOrientationOperation.class);

        final TransformSettings transformSettings = settingsList.getSettings(TransformSettings.class);

        boolean flipVertically = false;
        boolean flipHorizontally = false;
        int rotateImage = 0;

        if (orientationOp != null) {
            // An orientation operation is expected to carry options, since they are read here
            // without a null check.
            rotateImage = orientationOp.getOptions().getRotation();
            flipHorizontally = orientationOp.getOptions().getFlipHorizontally();
            flipVertically = orientationOp.getOptions().getFlipVertically();
        }

        float rotation = 0;

        RelativeRectFast crop;
        if (transformOp != null) {
            // The file stores the straighten angle in radians; values above 180 degrees are moved
            // into the negative range, e.g. 3π/2 gives 270 and then -90.
            rotation = (float) Math.toDegrees(transformOp.getOptions().getRotation());

            if (rotation > 180) {
                rotation -= 360;
            }

            // For orientations that are multiples of 180 degrees, the file's start and end corners
            // become the crop directly.
            if (rotateImage % 180 == 0) {
                crop = new RelativeRectFast(
                        transformOp.getOptions().getStart().getX().doubleValue(),
                        transformOp.getOptions().getStart().getY().doubleValue(),
                        transformOp.getOptions().getEnd().getX().doubleValue(),
                        transformOp.getOptions().getEnd().getY().doubleValue(),
                        imageRect.computeAspectRatio());
            } else {
                // For quarter turns, the crop's half extents swap axes and are rescaled by
                // imageAspect around the same center. With imageAspect 2, start (0.25, 0.25) and
                // end (0.75, 0.75) give half width 0.5, half height 0.125 and center (0.5, 0.5),
                // so the crop runs from (0.375, 0) to (0.625, 1).
                double width = (transformOp.getOptions().getEnd().getX() - transformOp.getOptions().getStart().getX()) / 2.0
                        * imageAspect;
                double height = (transformOp.getOptions().getEnd().getY() - transformOp.getOptions().getStart().getY()) / 2.0
                        / imageAspect;

                double width2 = (transformOp.getOptions().getEnd().getX() + transformOp.getOptions().getStart().getX()) / 2.0;
                double height2 = (transformOp.getOptions().getEnd().getY() + transformOp.getOptions().getStart().getY()) / 2.0;

                crop = new RelativeRectFast(
                        width2 - height,
                        height2 - width,
                        width2 + height,
                        height2 + width,
                        imageRect.computeAspectRatio());
            }
        } else {
            // Without a transform, the crop covers the whole image at 0 or 180 degrees. For
            // quarter turns it is centered at (0.5, 0.5) with half extents of 0.5/imageAspect and
            // 0.5*imageAspect, which is again 0 to 1 when imageAspect is 1.
            if (rotateImage % 180 == 0) {
                crop = new RelativeRectFast(0, 0, 1, 1, imageRect.computeAspectRatio());
            } else {
                crop = new RelativeRectFast(
                        0.5 - 0.5 / imageAspect,
                        0.5 - imageAspect * 0.5,
                        0.5 / imageAspect + 0.5,
                        imageAspect * 0.5 + 0.5,
                        imageRect.computeAspectRatio());
            }
        }

        // Flips are reduced to at most a horizontal one. Both flips together equal a 180 degree
        // turn, and a vertical flip alone equals a 180 degree turn plus a horizontal flip; e.g.
        // orientation 90 with a vertical flip becomes 270 with a horizontal flip.
        if (flipHorizontally && flipVertically) {
            rotateImage += 180;
            flipHorizontally = false;
        } else if (flipVertically) {
            rotateImage += 180;
            flipHorizontally = true;
        }

        // Set the Crop rotation Value for further usage
        cropIsHorizontalFlipped = flipHorizontally;
        // Replaced at the end of this method. rotationResult keeps orientation plus straighten
        // angle, e.g. 90 and -10 give 80.
        cropRotationValue = rotateImage;
        float rotationResult = rotateImage + rotation;

        // Calculate how large is the cropped output in pixel
        double cropOutPutHeight = crop.getHeight() * imageRect.height();
        double cropOutPutWidth = crop.getWidth() * imageRect.width();

        // The shorter crop side is divided by the image side it lies along after the orientation.
        // E.g. a 1000 by 500 image with a crop 0.4 wide and 1 tall at orientation 0 gives 400 by
        // 500 pixels and a scale of 400/1000 = 0.4.
        double scaleH = cropOutPutWidth < cropOutPutHeight ?
                cropOutPutWidth / (rotateImage % 180 == 0 ? imageRect.width() : imageRect.height()) :
                cropOutPutHeight / (rotateImage % 180 == 0 ? imageRect.height() : imageRect.width());

        // Set the Crop scale Value for further usage
        cropScaleValue = scaleH;

        // The transform settings receive the normalized flip and orientation, so no vertical flip
        // is passed on from here.
        transformSettings.setCropFlipped(flipHorizontally);
        transformSettings.setCropRotation(rotateImage);
        transformSettings.setRotation(rotation);
        transformSettings.setCropRect(crop);

        // A crop aspect is chosen only when the file has a transform operation.
        if (transformOp != null) {

            String identifier = null;
            PESDKFileTransformOptions transformOptions = transformOp.getOptions();
            if (transformOptions != null) {
                identifier = transformOptions.getIdentifier();
            }

            // Without an identifier, the aspect is inferred: the first unlocked asset whose ratio
            // lies within tolerance of the crop's pixel aspect wins, e.g. a 400 by 300 crop
            // (1.333) picks an asset with ratio 1.3333. If none matches, FREE is used.
            if (identifier == null) {
                double cropOutPutAspect = cropOutPutWidth / cropOutPutHeight;
                CropAspectAsset cropPart = null;

                // check if the crop is an free crop or an given reatio
                for (CropAspectAsset cropAspect : config.getConfigMap(CropAspectAsset.class)) {
                    if (!cropAspect.isLocked()
                            && (cropOutPutAspect >= cropAspect.getAspectRatio().doubleValue() - tolerance)
                            && (cropOutPutAspect <= cropAspect.getAspectRatio().doubleValue() + tolerance)) {
                        cropPart = cropAspect;
                        break;
                    }
                }

                if (cropPart != null) {
                    transformSettings.setCropAspect(cropPart);
                } else {
                    cropPart = CropAspectAsset.FREE;
                    transformSettings.setCropAspect(cropPart);
                }
            } else {
                // With an identifier, the asset is looked up directly; an unknown one leaves the
                // current crop aspect unchanged.
                CropAspectAsset cropPart = config.findAsset(CropAspectAsset.class, identifier);

                if (cropPart != null) {
                    transformSettings.setCropAspect(cropPart);
                }
            }

        }

        // Unit-square corners paired with the crop corners below. Unflipped, (0,0), (1,0), (1,1),
        // (0,1) go to top-left, top-right, bottom-right and bottom-left; flipped, the list starts
        // at (1,0), so the left and right pairings swap.
        float[] unrotateFlipMatrix = new float[8];
        // now since the image is rotated correctly we could flip left or right
        if (flipHorizontally) {
            unrotateFlipMatrix[0] = 1;
            unrotateFlipMatrix[1] = 0;
            unrotateFlipMatrix[2] = 0;
            unrotateFlipMatrix[3] = 0;
            unrotateFlipMatrix[4] = 0;
            unrotateFlipMatrix[5] = 1;
            unrotateFlipMatrix[6] = 1;
            unrotateFlipMatrix[7] = 1;

        } else {
            unrotateFlipMatrix[0] = 0;
            unrotateFlipMatrix[1] = 0;
            unrotateFlipMatrix[2] = 1;
            unrotateFlipMatrix[3] = 0;
            unrotateFlipMatrix[4] = 1;
            unrotateFlipMatrix[5] = 1;
            unrotateFlipMatrix[6] = 0;
            unrotateFlipMatrix[7] = 1;
        }

        // Set the new transformation
        float[] tmp = new float[]{
                (float) (crop.getLeft() * imageAspect), (float) crop.getTop(),
                (float) (crop.getRight() * imageAspect), (float) crop.getTop(),
                (float) (crop.getRight() * imageAspect), (float) crop.getBottom(),
                (float) (crop.getLeft() * imageAspect), (float) crop.getBottom()
        };
        // tmp holds the crop corners (top-left, top-right, bottom-right, bottom-left) with x
        // multiplied by imageAspect. They are rotated by the negative total rotation about the
        // equally scaled crop center, and x is divided back afterwards, so the rotation acts on
        // equal units and the corners end in relative image coordinates.
        cropToImageCordMatrix.reset();
        cropToImageCordMatrix.setRotate(-rotateImage - rotation, (float) (crop.getCenterX() * imageAspect), (float) crop.getCenterY());
        cropToImageCordMatrix.mapPoints(tmp);
        tmp[0] /= imageAspect;
        tmp[2] /= imageAspect;
        tmp[4] /= imageAspect;
        tmp[6] /= imageAspect;
        // Cleared again before the four corner pairs define the final mapping.
        cropToImageCordMatrix.reset();


        // The unit square of the file's crop space is tied to the rotated crop corners in image
        // space, so that a crop-relative point such as (0.5, 0.5) falls on the crop center.
        cropToImageCordMatrix.setPolyToPoly(
                unrotateFlipMatrix, 0,
                tmp, 0, 4);


        cropRotationValue = rotationResult;
        // Final rotation for toImageDegrees: orientation plus straighten angle, negated when the
        // crop is flipped, e.g. 80 becomes -80.
        cropRotationValue = flipHorizontally ? -rotationResult : rotationResult;

    }


    private void parseTrim() {
        try {
            PESDKFileTrimOperation trimOperation = file.getOperation(PESDKFileTrimOperation.class);

            if (trimOperation != null) {

                PESDKFileTrimOptions options = trimOperation.getOptions();
                if (options != null) {
                    TrimSettings settings = settingsList.getSettings(TrimSettings.class);
                    // Start and end are each optional and stored in nanoseconds; a missing bound
                    // keeps its current value.
                    if (options.getStartTime() != null) {
                        settings.setStartTimeInNanoseconds(options.getStartTime().longValue());
                    }
                    if (options.getEndTime() != null) {
                        settings.setEndTimeInNanoseconds(options.getEndTime().longValue());
                    }
                }
            }

        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private LayerListSettings.LayerSettings readBrushSprite(PESDKFileBrushSprite brushSprite) {
        try {
            PESDKFileBrushOptions options = brushSprite.getOptions();

            if (options != null) {
                // Every path is appended to the painting of the shared BrushSettings, and that
                // settings object is returned as the layer.
                BrushSettings settings = settingsList.getSettings(BrushSettings.class);
                Painting.PaintingChunkList chunkList = settings.getPainting().getPaintChunks();
                // The chunk list is locked while chunks are added and unlocked in finally, so it
                // is released even when a path fails to convert.
                chunkList.lock();
                try {

                List<PESDKFilePath> filePathList = options.getPaths();
                for (int i = 0; i < filePathList.size(); i++) {
                    PESDKFilePath filePath = filePathList.get(i);
                    List<PESDKFileVector> vectorList = filePathList.get(i).getPoints();
                    // The points are flattened to x0, y0, x1, y1, ... and passed through the crop
                    // mapping into image space.
                    float[] pathVertices = new float[vectorList.size() * 2];
                    int counter = 0;
                    for (int j = 0; j < vectorList.size(); j++) {
                        PESDKFileVector vector = vectorList.get(j);
                        pathVertices[counter++] = vector.getX().floatValue();
                        pathVertices[counter++] = vector.getY().floatValue();
                    }
                    cropToImageCordMatrix.mapPoints(pathVertices);

                    PESDKFileBrushFace fileBrush = filePath.getBrush();
                    // Brush size is the file size times cropScaleValue times 0.5, e.g. 0.04 with a
                    // scale of 1 gives 0.02; hardness and RGBA color are copied as they are.
                    Brush brush = new Brush(fileBrush.getSize() * cropScaleValue * 0.5,
                            fileBrush.getHardness(),
                            fileBrush.getColor().getRgba().getValue());

                    // Each path becomes one chunk, in file order.
                    chunkList.add(new PaintChunk(brush, pathVertices));
                }

                } finally {
                    chunkList.unlock();
                }
                return settings;
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private LayerListSettings.LayerSettings readFrameSprite(PESDKFileFrameSprite frameSprite) {
        try {

            PESDKFileFrameSpriteOptions options = frameSprite.getOptions();
            if (options != null) {
                FrameSettings settings = settingsList.getSettings(FrameSettings.class);

                // An unresolved frame identifier returns null, so no frame layer is added; scale
                // and opacity are optional and kept when absent.
                FrameAsset assetFrame = (FrameAsset) config.getConfigMap(FrameAsset.class)
                        .getAsset(options.getIdentifier(), semVersion);

                if (assetFrame != null) {
                    settings.setFrame(assetFrame);
                } else {
                    return null;
                }
                if (options.getSize() != null) {
                    settings.setFrameScale(options.getSize().floatValue());
                }
                if (options.getAlpha() != null) {
                    settings.setFrameOpacity(options.getAlpha().floatValue());
                }

                return settings;
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
        return null;
    }

    private LayerListSettings.LayerSettings readOverlaySprite(PESDKFileOverlaySprite overlaySprite) {
        try {
            PESDKFileOverlaySpriteOptions options = overlaySprite.getOptions();

            if (options != null) {
                OverlaySettings settings = settingsList.getSettings(OverlaySettings.class);

                if (options.getIntensity() != null) {
                    settings.setIntensity(options.getIntensity().floatValue());
                }

                // The string form of the blend mode value serves as the asset identifier; an
                // unknown one keeps the current blend mode.
                BlendModeAsset blendModePart = (BlendModeAsset) config.getConfigMap(BlendModeAsset.class).getAsset(
                        options.getBlendMode().toString(), semVersion);
                if (blendModePart != null) {
                    settings.setBlendMode(blendModePart.getBlendMode());
                }

                // Intensity and blend mode are already written above, so they stay on the settings
                // even when this lookup fails and null is returned.
                OverlayAsset overlayPart = (OverlayAsset) config.getConfigMap(OverlayAsset.class)
                        .getAsset(options.getIdentifier(), semVersion);

                if (overlayPart != null) {
                    settings.setOverlayAsset(overlayPart);
                } else {
                    return null;
                }
                return settings;
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }

        return null;
    }

    private LayerListSettings.LayerSettings readStickerSprite(PESDKFileStickerSprite stickerSprite) {
        try {

            PESDKFileStickerSpriteOptions options = stickerSprite.getOptions();
            if (options != null) {
                // An unknown sticker identifier returns null, so no sticker layer is added.
                ImageStickerAsset sticker = (ImageStickerAsset) config.getConfigMap(ImageStickerAsset.class).getAsset(options.getIdentifier(), semVersion);

                if (sticker != null) {
                    ImageStickerLayerSettings settings = new ImageStickerLayerSettings(sticker);

                    float[] position = options.getPosition().getValue();
                    // The position goes through the same crop mapping as the other layer points.
                    cropToImageCordMatrix.mapPoints(position);

                    double x = position[0], y = position[1];
                    // The file angle is in radians; toImageDegrees converts it to degrees and
                    // applies the crop rotation and flip.
                    float angle = (float) toImageDegrees(options.getRotation());
                    // The larger of the sticker's two dimensions, times cropScaleValue, is used as
                    // its size.
                    double size = options.getDimensions().getMax();
                    settings.setPlacement(x, y, angle, size * cropScaleValue);

                    // Only contrast, brightness and saturation are taken from the sticker
                    // adjustments; contrast uses the same doubling rule as parseAdjustments.
                    PESDKFileAdjustments adjustments = options.getAdjustments();
                    if (adjustments != null) {
                        double contrast = adjustments.getContrast();
                        if (contrast > 0) {
                            contrast *= 2;
                        }
                        settings.setContrast((float) contrast);
                        settings.setBrightness((float) adjustments.getBrightness());
                        settings.setSaturation((float) adjustments.getSaturation());
                    }

                    Boolean flipHorizontally = options.getFlipHorizontally();
                    if (flipHorizontally == null) {
                        flipHorizontally = false;
                    }

                    // XOR with the crop flip: a layer flipped in the file on a flipped crop ends
                    // up unflipped, and an unflipped layer on a flipped crop gets flipped.
                    if (flipHorizontally ^ cropIsHorizontalFlipped) {
                        settings.flipHorizontal();
                    }

                    Boolean flipVertically = options.getFlipVertically();
                    if (flipVertically == null) {
                        flipVertically = false;
                    }

                    // Vertical flips are applied as given, with no crop term, because the crop
                    // never keeps a vertical flip.
                    if (flipVertically) {
                        settings.flipVertical();
                    }

                    if (options.getAlpha() != null) {
                        settings.setOpacity(options.getAlpha().floatValue());
                    }

                    if (options.getTintColor() != null) {
                        int color = options.getTintColor().getRgba().getValue();

                        String tintMode = options.getTintMode();

                        // Tint mode "solid" gives a solid color and "colorized" a colorize color;
                        // any other or missing mode gives colorize for ink stickers and solid for
                        // all other stickers.
                        if ("solid".equals(tintMode) ||
                                (!"colorized".equals(tintMode) && !(sticker.getOptionMode() == ImageStickerAsset.OPTION_MODE.INK_STICKER))) {
                            settings.setSolidColor(color);
                        } else {
                            settings.setColorizeColor(color);
                        }
                    }
                    return settings;
                }
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }

        return null;
    }

    private LayerListSettings.LayerSettings readTextDesignSprite(PESDKFileTextDesignSprite textSprite) {
        try {
            PESDKFileTextDesignSpriteOptions options = textSprite.getOptions();
            if (options != null) {
                // An unknown text design identifier returns null, so no layer is added.
                TextDesign textDesign = (TextDesign) config.getConfigMap(TextDesign.class).getAsset(options.getIdentifier(), semVersion);

                if (textDesign != null) {
                    TextDesignLayerSettings settings = new TextDesignLayerSettings(textDesign);

                    float[] position = options.getPosition().getValue();
                    cropToImageCordMatrix.mapPoints(position);

                    double x = position[0], y = position[1];
                    float angle = (float) toImageDegrees(options.getRotation());
                    double size = options.getWidth();
                    // The design's width, times cropScaleValue, is used as its size.
                    settings.setPlacement(x, y, angle, cropScaleValue * size);

                    Boolean flipHorizontally = options.getFlipHorizontally();
                    if (flipHorizontally == null) {
                        flipHorizontally = false;
                    }

                    if (flipHorizontally ^ cropIsHorizontalFlipped) {
                        settings.flipHorizontal();
                    }

                    Boolean flipVertically = options.getFlipVertically();
                    if (flipVertically == null) {
                        flipVertically = false;
                    }

                    if (flipVertically) {
                        settings.flipVertical();
                    }

                    settings.setInverted(options.getInverted());
                    settings.setText(options.getText());
                    settings.setSeed(options.getSeed());
                    settings.setColor(options.getColor().getRgba().getValue());
                    if (options.getPadding() != null) {
                        settings.setPadding(options.getPadding());
                    } else {
                        // Without padding in the file, the default is twice the image diagonal in
                        // pixels, e.g. 3000 by 4000 gives a diagonal of 5000 and a padding of
                        // 10000.
                        settings.setPadding(Math.sqrt(imageRect.width() * imageRect.width() + imageRect.height() * imageRect.height()) * 2);
                    }
                    return settings;
                }
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }

        return null;
    }

    private LayerListSettings.LayerSettings readTextSprite(PESDKFileTextSprite textSprite) {
        try {
            PESDKFileTextSpriteOptions options = textSprite.getOptions();
            if (options != null) {

                // The font lookup result is used even when it is null, so an unknown font
                // identifier still yields a text layer.
                FontAsset fontPart = (FontAsset) config.getConfigMap(FontAsset.class).getAsset(options.getFontIdentifier(),
                        semVersion);

                TextStickerConfig stickerPart = new TextStickerConfig(options.getText(),
                        options.getAlignment().getValue(),
                        fontPart, options.getColor().getRgba().getValue(),
                        options.getBackgroundColor().getRgba().getValue());

                TextLayerSettings settings = new TextLayerSettings(stickerPart);


                float[] position = options.getPosition().getValue();
                cropToImageCordMatrix.mapPoints(position);

                double x = position[0], y = position[1];
                float angle = (float) toImageDegrees(options.getRotation());
                double size = options.getFontSize();
                double maxWidth = options.getMaxWidth();

                // Font size and maximum width are both scaled by cropScaleValue.
                settings.setStickerTransform(x, y, angle, size * cropScaleValue, maxWidth * cropScaleValue);

                Boolean flipHorizontally = options.getFlipHorizontally();
                if (flipHorizontally == null) {
                    flipHorizontally = false;
                }

                if (flipHorizontally ^ cropIsHorizontalFlipped) {
                    settings.flipHorizontal();
                }

                Boolean flipVertically = options.getFlipVertically();
                if (flipVertically == null) {
                    flipVertically = false;
                }

                if (flipVertically) {
                    settings.flipVertical();
                }

                return settings;
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Translate Radians into the imageCorrdinate degrades
     *
     * @param radians the Radians which should translate
     * @return the degrs tranlated into the imageCords
     */
    private double toImageDegrees(double radians) {
        // With the crop flipped, the angle is mirrored and the (already negated) cropRotationValue
        // is added. E.g. with orientation plus straighten of 90 degrees, an input of π/2 gives 0
        // unflipped and -180 flipped.
        radians = cropIsHorizontalFlipped ?
                -Math.toDegrees(radians) + cropRotationValue :
                Math.toDegrees(radians) - cropRotationValue;

        return radians;
    }

    // =============================================================================================
    // READER
    // =============================================================================================

    /**
     * Parse the given JSON into the settings list
     *
     * @param jsonOBJ the given file
     * @throws ParseException
     */
    public void readJson(File jsonOBJ) throws IOException, ParseException {
        // The single-argument overloads never load the embedded image.
        readJson(jsonOBJ, false);
    }

    /**
     * Parse the given JSON into the settings list
     *
     * @param jsonOBJ the given file
     * @throws ParseException
     */
    public void readJson(File jsonOBJ, Boolean fileContainsImage) throws IOException, ParseException {
        // A new mapper is built per call. The new document replaces any earlier one, and parseFile
        // recomputes the image and crop state, so a reader can be reused for several files.
        ObjectMapper mapper = new ObjectMapper();
        PESDKFile file = mapper.readValue(jsonOBJ, PESDKFile.class);
        parseFile(file, fileContainsImage);
    }

    /**
     * Parse the given JSON into the settings list
     *
     * @param jsonOBJ the given stream
     * @throws ParseException
     */
    public void readJson(InputStream jsonOBJ) throws IOException, ParseException {
        readJson(jsonOBJ, false);
    }

    /**
     * Parse the given JSON into the settings list
     *
     * @param jsonOBJ the given stream
     * @throws ParseException
     */
    public void readJson(InputStream jsonOBJ, Boolean fileContainsImage) throws IOException, ParseException {
        ObjectMapper mapper = new ObjectMapper();
        // Jackson detects the JSON encoding of the byte stream itself.
        PESDKFile file = mapper.readValue(jsonOBJ, PESDKFile.class);
        parseFile(file, fileContainsImage);
    }

    /**
     * Parse the given JSON into the settings list
     *
     * @param jsonOBJ the given reader
     * @throws ParseException
     */
    public void readJson(Reader jsonOBJ) throws IOException, ParseException {
        readJson(jsonOBJ, false);
    }

    /**
     * Parse the given JSON into the settings list
     *
     * @param jsonOBJ the given reader
     * @throws ParseException
     */
    public void readJson(Reader jsonOBJ, Boolean fileContainsImage) throws IOException, ParseException {
        ObjectMapper mapper = new ObjectMapper();
        // Characters come already decoded from the Reader, so no encoding detection takes place.
        PESDKFile file = mapper.readValue(jsonOBJ, PESDKFile.class);
        parseFile(file, fileContainsImage);
    }

    /**
     * Parse the given JSON into the settings list
     *
     * @param jsonOBJ the given JSON string
     * @throws ParseException
     */
    public void readJson(String jsonOBJ) throws IOException, ParseException {
        readJson(jsonOBJ, false);
    }

    /**
     * Parse the given JSON into the settings list
     *
     * @param jsonOBJ the given JSON string
     * @throws ParseException
     */
    public void readJson(String jsonOBJ, Boolean fileContainsImage) throws IOException, ParseException {
        ObjectMapper mapper = new ObjectMapper();
        // The string must hold the JSON text itself, not a path to a file.
        PESDKFile file = mapper.readValue(jsonOBJ, PESDKFile.class);
        parseFile(file, fileContainsImage);
    }

    /**
     * Parse the given JSON into the settings list
     *
     * @param jsonOBJ the given JSON bytes
     * @throws ParseException
     */
    public void readJson(byte[] jsonOBJ) throws IOException, ParseException {
        readJson(jsonOBJ, false);
    }


    /**
     * Parse the given JSON into the settings list
     *
     * @param jsonOBJ the given JSON bytes
     * @throws ParseException
     */
    public void readJson(byte[] jsonOBJ, Boolean fileContainsImage) throws IOException, ParseException {
        ObjectMapper mapper = new ObjectMapper();
        // Jackson detects the JSON encoding of the byte array itself.
        PESDKFile file = mapper.readValue(jsonOBJ, PESDKFile.class);
        parseFile(file, fileContainsImage);
    }
}
