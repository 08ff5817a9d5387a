/*
 * Hosts a stack of child view controllers and shows only the top one. It does so by replacing the
 * contents of the container identified by getId() in a fragment transaction. Back presses go to
 * the active child first and otherwise pop one level, never below the bottom controller. Start,
 * stop, hidden-state and key events are forwarded to the active child. Until a child has been
 * shown, onStart and onHiddenChanged instead show the top of the stack without animation.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import res.AnimIds;
import app.res.DrawableIds;

import java.util.Stack;

public class NavigationController extends ViewController {
    private ViewController activeController;
    private Drawable background;
    /**
     * Set by showController; until then, onStart and onHiddenChanged show the stack top instead of
     * forwarding events.
     */
    private boolean childShown;
    private Stack<ViewController> controllerStack = new Stack<>();
    /**
     * Only mode 1 applies the custom enter and exit animations.
     */
    private int animationMode = 1;

    /**
     * backward selects the reverse animation pair; animation is skipped when animate is false or
     * the mode is not 1.
     */
    private void showController(ViewController controller, boolean backward, boolean animate) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        this.childShown = true;
        if (animate && this.animationMode == 1) {
            int enterAnim;
            int exitAnim;
            if (backward) {
                enterAnim = AnimIds.backwardEnter;
                exitAnim = AnimIds.backwardExit;
            } else {
                enterAnim = AnimIds.forwardEnter;
                exitAnim = AnimIds.forwardExit;
            }
            transaction.setCustomAnimations(enterAnim, exitAnim);
        }
        transaction.replace(getId(), controller);
        transaction.commit();
    }

    @Override
    public boolean onBackKeyPressed() {
        if (this.activeController == null) {
            return false;
        }
        // The active child may consume back first; otherwise one level is popped, which returns
        // false at the root.
        if (this.activeController.onBackKeyPressed()) {
            return true;
        }
        return popController(true);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View overlayView = new View(getActivity());
        Drawable drawable = this.background;
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(getContext(), DrawableIds.defaultBackground);
        }
        overlayView.setBackground(drawable);
        // -1 is MATCH_PARENT for width and height, so the view fills its FrameLayout parent with
        // the custom or default background.
        overlayView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, 0));
        return overlayView;
    }

    @Override
    public void onDestroy() {
        // Clearing drops the references to the children and the active controller before the
        // fragment is destroyed.
        if (!this.controllerStack.isEmpty()) {
            this.controllerStack.clear();
            this.activeController = null;
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!this.childShown) {
            if (this.controllerStack.isEmpty()) {
                return;
            }
            ViewController controller = this.controllerStack.peek();
            this.activeController = controller;
            if (getFragmentManager() != null) {
                showController(controller, true, false);
            }
        } else if (this.activeController != null) {
            this.activeController.onHiddenChanged(hidden);
        }
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        return this.activeController != null && this.activeController.onKeyDown(i, keyEvent);
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        return this.activeController != null && this.activeController.onKeyUp(i, keyEvent);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!this.controllerStack.isEmpty()) {
            if (!this.childShown) {
                ViewController controller = this.controllerStack.peek();
                this.activeController = controller;
                if (getFragmentManager() != null) {
                    showController(controller, true, false);
                }
            } else if (this.activeController != null) {
                this.activeController.onStart();
            }
        }
    }

    @Override
    public void onStop() {
        if (this.activeController != null) {
            this.activeController.onStop();
        }
        super.onStop();
    }

    /**
     * Returns false and changes nothing when one or no controllers remain. Otherwise the outgoing
     * child's parent is cleared and the controller below is read before the pop. That controller
     * is then shown with the backward animation when a fragment manager is available.
     */
    public boolean popController(boolean animate) {
        int controllerStackCount = this.controllerStack.size();
        if (controllerStackCount <= 1) {
            return false;
        }
        if (this.activeController != null) {
            this.activeController.setParentViewController(null);
        }
        ViewController newActiveController = this.controllerStack.elementAt(controllerStackCount - 2);
        this.controllerStack.pop();
        this.activeController = newActiveController;
        if (getFragmentManager() != null) {
            showController(newActiveController, true, animate);
        }
        return true;
    }
}
