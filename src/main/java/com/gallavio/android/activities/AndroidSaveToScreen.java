package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks the folder where items are saved. Starts at the device storage; tapping a folder opens
 * it, the save button returns it as RESULT_PATH_SELECTED, with PARAM_BWS_FORCED handed back.
 */
public class AndroidSaveToScreen extends ScreenBasicFragmentActivity {

    private File currentDir;
    private final List<File> subDirs = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens3_save_to);
        pathLabel = (TextView) findViewById(R.id.saveto_lblpath);
        ListView list = (ListView) findViewById(R.id.saveto_lstfolders);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> showDir(subDirs.get(position)));
        Button save = (Button) findViewById(R.id.saveto_btnsave);
        save.setOnClickListener(v -> selectDir());

        showDir(Environment.getExternalStorageDirectory());
    }

    private void showDir(File dir) {
        currentDir = dir;
        pathLabel.setText(dir.getPath());
        subDirs.clear();
        File[] children = dir.listFiles(File::isDirectory);
        if (children != null) {
            Arrays.sort(children);
            subDirs.addAll(Arrays.asList(children));
        }
        adapter.clear();
        for (File child : subDirs) {
            adapter.add(child.getName());
        }
    }

    private void selectDir() {
        Intent data = new Intent();
        data.putExtra("RESULT_PATH_SELECTED", currentDir);
        data.putExtra("PARAM_BWS_FORCED", getIntent().getBooleanExtra("PARAM_BWS_FORCED", false));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        File parent = currentDir.getParentFile();
        if (parent != null && parent.canRead()) {
            showDir(parent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SAVE_TO_SCREEN_ID;
    }
}
