/*
 * Gives the editor's event dispatcher its event classes and finds the accessor group for any
 * object it dispatches. Method a creates one instance of each listed event class and passes its
 * g_2 argument to each constructor. None of the instances is stored here. Method f looks up an
 * object's runtime class in EventAccessorGroup12.accessors and walks up through the superclasses
 * until it finds a match or runs out of classes.
 */
package com.gallavio.photoedit;

import androidx.annotation.Keep;

import adjustment.AdjustmentEvents;
import brush.BrushEvents;
import composition.CompositionThread;
import core.CoreEvents;
import editor.EditorEvents;
import effectassets.EffectAssetsEvents;
import eventaccessor.EventAccessorGroup12;
import export.ExportEvents;
import filter.FilterEvents;
import filterassets.FilterAssetsEvents;
import focus.FocusEvents;
import fontassets.FontAssetsEvents;
import frame.FrameEvents;
import frameassets.FrameAssetsEvents;
import loading.LoadingEvents;
import overlayassets.OverlayAssetsEvents;
import shapeassets.ShapeAssetsEvents;
import statechange.StateChangeEvent;
import sticker.StickerEvents;
import stickerassets.StickerAssetsEvents;
import stickerpack.StickerPackEvents;
import text.TextEvents;
import textassets.TextAssetsEvents;
import textdesign.TextDesignEvents;
import transform.TransformEvents;
import ui.UiEvents;

import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.g_2;

/**
 * This dispatcher collects all implemented events from the dispatched Object and call the responsible
 * methods at the right time in the IMG.LY app life cycle phases
 */
public class IMGLYEvents extends ImglyEventDispatcher {

    @Keep
    public IMGLYEvents(final StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    public void a(final g_2 stateHandler) {
        /*
         * This are the default classes needed from IMG.LY to load
         */
        new StickerPackEvents(stateHandler);
        // Each constructor receives the same argument. Only the side effects of construction
        // matter, because the new objects are discarded.
        new AdjustmentEvents(stateHandler);
        new TextAssetsEvents(stateHandler);
        new BrushEvents(stateHandler);
        new CompositionThread(stateHandler);
        new FontAssetsEvents(stateHandler);
        new CoreEvents(stateHandler);
        new EffectAssetsEvents(stateHandler);
        new FocusEvents(stateHandler);
        new TransformEvents(stateHandler);
        new StickerAssetsEvents(stateHandler);
        new TextDesignEvents(stateHandler);
        new StateChangeEvent(stateHandler);
        new StickerEvents(stateHandler);
        new FilterEvents(stateHandler);
        new UiEvents(stateHandler);
        new OverlayAssetsEvents(stateHandler);
        new ExportEvents(stateHandler);
        new FilterAssetsEvents(stateHandler);
        new FrameAssetsEvents(stateHandler);
        new FrameEvents(stateHandler);
        new LoadingEvents(stateHandler);
        new EditorEvents(stateHandler);
        new ShapeAssetsEvents(stateHandler);
        new TextEvents(stateHandler);
    }


    @Override
    protected Class<?> f(Object modifier) {
        // The lookup starts with the exact runtime class, so an accessor for a subclass is found
        // before one for its parent.
        Class<?> curClass = modifier.getClass();
        Class<?> group = EventAccessorGroup12.accessors.get(curClass);
        // walk up the class hierarchy until an accessor is found
        while (group == null) {
            // For a class S that extends a registered class R: S misses, getSuperclass gives R, R
            // hits, and the loop ends with R's accessor.
            curClass = curClass.getSuperclass();
            group = EventAccessorGroup12.accessors.get(curClass);
            // The check comes after the lookup, so Object is looked up once before the loop gives
            // up.
            if (curClass == null || curClass == Object.class) {
                break;
            }
        }

        // This is null when no class in the chain has an accessor.
        return group;
    }
}
