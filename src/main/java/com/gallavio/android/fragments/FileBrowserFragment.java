/*
 * File browser fragment that shows a current-path header, a file list and an empty-state text. All
 * navigation goes through a FileBrowserViewController made by an overridable factory in onCreate.
 * The controller receives list clicks and pushes the path, empty text and adapter back through the
 * HeaderView methods and setListAdapter. The retained instance keeps the controller across
 * configuration changes while the views are rebuilt.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BaseFragment;
import com.gallavio.android.controller.FileBrowserViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

import java.io.File;

import ui.HeaderView;

/**
 * A simple file browser fragment.
 */
public class FileBrowserFragment extends BaseFragment implements HeaderView {

    private TextView pathView;
    private TextView emptyView;
    private ListView listView;

    private ListAdapter listAdapter;
    private FileBrowserViewController controller;

    public FileBrowserViewController getController() {
        return controller;
    }

    /**
     * The adapter is stored so that onCreateView can attach it later; if the list already exists
     * it is applied at once.
     */
    public void setListAdapter(ListAdapter listAdapter) {
        this.listAdapter = listAdapter;
        if (listView != null) {
            listView.setAdapter(listAdapter);
        }
    }

    /**
     * Ignored until the view has been created.
     */
    @Override
    public void setEmptyText(String text) {
        if (emptyView != null) {
            emptyView.setText(text);
        }
    }

    public boolean onBackPressed() {
        // Return true if the back button is managed from the
        // fragment. Return false otherwise.
        if (controller != null) {
            return controller.onBackPressed();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the controller, and its browsing position, across
        // recreation.
        setRetainInstance(true);

        AppInitializer app = AppInitializer.getInstanceCompat(getHostActivity());
        // Runs once per instance; subclasses supply their own controller by overriding
        // createController.
        controller = createController(app.getController());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.frafilebrowser, container, false);
        pathView = (TextView) root.findViewById(R.id.frafilebrowser_path);
        emptyView = (TextView) root.findViewById(R.id.frafilebrowser_emptyview);
        listView = (ListView) root.findViewById(R.id.frafilebrowser_list);

        // The empty view is shown automatically when the adapter has no rows. The controller
        // handles item clicks.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(controller);

        listView.setAdapter(listAdapter);
        // Called after the view fields and adapter are set, since the controller writes into them
        // through the HeaderView callbacks.
        controller.initView();

        return root;
    }

    @Override
    public void setPath(String text) {
        if (pathView != null) {
            pathView.setText(text);
        }
    }

    /**
     * Factory hook. Subclasses cast getController() to the type they return here.
     */
    protected FileBrowserViewController createController(Controller commonController) {
        return new FileBrowserViewController(this, commonController);
    }

    /**
     * Return the current folder in the file browser, or null if there is
     * no controller
     */
    public File getCurrentFolder() {
        if (controller != null) {
            return controller.getCurrentFolder();
        } else {
            return null;
        }
    }
}
