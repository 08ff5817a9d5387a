/*
 * Shows at most one tooltip per call on an activity through the Tooltip library, and removes
 * tooltips. Callers fill a TooltipBuilder with the activity, message, anchor view or point,
 * gravity and close policy. displayTooltip checks those settings, removes every tooltip already on
 * the activity, and then configures and shows a new one, applying the custom font when the
 * customization enables it. showTooltip and showTooltipWithListener build a TooltipBuilder from
 * their arguments and pass it to displayTooltip.
 */
package com.gallavio.android;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import app.family.TooltipFactory;
import ui.ToolbarHelper;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import it.sephiroth.android.library.tooltip.Tooltip;

public class TooltipManager {

    private static void applyCustomFont(Activity activity, Tooltip.Builder builder){
        // The font file is loaded only when the customization enables a custom font; otherwise the
        // typeface is left as the library sets it.
        if(Controller.getInstance().getCustomization().useCustomFont()){
            builder.typeface(ToolbarHelper.loadTypeface("customFont.ttf", activity));
        }
    }

    public static void dismissTooltips(Activity activity){
        // Any exception from removal is logged at debug level and dropped rather than passed to
        // the caller.
        try{
            Log.debug("TooltipManager", () -> describeDismissAll(activity));
            Tooltip.removeAll(activity); //remove all balloons of the activity
        }catch(Exception e){
            Log.debug("TooltipManager", () -> describeDismissError(e));
        }
    }



    //region Descriptions
    private static String describeDismissAll(Activity activity){
        return "removing all baloons from activity " + activity;
    }

    private static String describeDismissError(Exception e){
        return "Issue while dismissing baloon: "+ e.getMessage();
    }

    private static String describeNoMessage(){
        return "requested to show a tooltip with no message, no need to show it";
    }

    private static String describeNullView(){
        return "requested to show a tooltip pointing to null view with no point, not showing it";
    }

    private static String describeShow(String message, View view){
        return "Displaying tooltip with message " + message + " on view " + view;
    }

    private static String describeReplacing() {
        return "removing old tooltips before displaying new one";
    }

    //endregion


    public static void displayTooltip(TooltipBuilder builder){
        String message = builder.getMessage();
        View anchorView = builder.getAnchorView();
        Point point = builder.getPoint();
        Activity activity = builder.getActivity();
        Tooltip.Gravity gravity = builder.getGravity();

        Log.debug("TooltipManager", () -> describeShow(message, anchorView));
        // A null message or a missing anchor makes the method return before anything is removed,
        // so tooltips already on screen stay.
        if(message == null){
            Log.warn("TooltipManager", () -> describeNoMessage());
            return;
        }

        // Either an anchor view or a point is enough; the request is dropped only when both are
        // null.
        if(anchorView == null && point == null){
            Log.warn("TooltipManager", () -> describeNullView());
            return;
        }

        Log.debug("TooltipManager", () -> describeReplacing());
        Tooltip.removeAll(activity); //remove old balloons before showing
        Tooltip.Builder tooltipBuilder = TooltipFactory.createTooltip();
        tooltipBuilder.fadeDuration(150L);
        tooltipBuilder.text(message);
        if(anchorView != null){
            tooltipBuilder.anchor(anchorView, gravity);
        }
        // When both a view and a point are present, both anchor calls are made, and the point call
        // comes second.
        if(point != null){
            tooltipBuilder.anchor(point,gravity);
        }
        // The close policy and timeout are applied only with a non-null listener. The builder's
        // defaults are touch-anywhere-consume and 20000, but a caller that sets null skips both.
        if(builder.listener != null){
            tooltipBuilder.closePolicy(builder.listener, builder.timeout);
        }

        applyCustomFont(activity, tooltipBuilder);

        Tooltip.make(activity, tooltipBuilder).show();
    }


    public static void showTooltip(Activity activity, View anchorView, String message, Tooltip.Gravity gravity){
        // Passing a null listener replaces the builder's default close policy, so this tooltip
        // gets neither a close policy nor a timeout.
        showTooltipWithListener(activity, anchorView, message, gravity, null);
    }


    public static void showTooltipWithListener(Activity activity, View anchorView, String message, Tooltip.Gravity gravity, Tooltip.ClosePolicy listener) {
        TooltipBuilder tooltipBuilder = new TooltipBuilder(activity);
        tooltipBuilder.setAnchorView(anchorView);
        tooltipBuilder.setMessage(message);
        tooltipBuilder.setGravity(gravity);
        tooltipBuilder.setListener(listener);
        displayTooltip(tooltipBuilder);
    }

    /**
     * Mutable set of tooltip settings read by displayTooltip. Gravity defaults to BOTTOM, the
     * close policy to touch-anywhere-consume and the timeout to 20000.
     */
    public static class TooltipBuilder {

        public TooltipBuilder(Activity activity) {
            this.setActivity(activity);
        }

        private Activity activity;
        private String message;
        private Point point;
        private View anchorView;
        private Tooltip.Gravity gravity = Tooltip.Gravity.BOTTOM;
        private Tooltip.ClosePolicy listener = Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME;
        private int timeout = 20000;


        public Activity getActivity() {
            return activity;
        }

        public Tooltip.Gravity getGravity() {
            return gravity;
        }

        public String getMessage() {
            return message;
        }

        public Point getPoint() {
            return point;
        }

        public View getAnchorView() {
            return anchorView;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Setting null here makes displayTooltip skip both closePolicy and the timeout.
         */
        public void setListener(Tooltip.ClosePolicy listener) {
            this.listener = listener;
        }

        public void setGravity(Tooltip.Gravity gravity) {
            this.gravity = gravity;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setAnchorView(View anchorView) {
            this.anchorView = anchorView;
        }
    }
}
