/*
 * Lists the debug options supplied by AndroidDebugToolScreenController and passes a tapped option
 * back to it for execution. onCreate binds the list view and its click listener before it creates
 * the controller with this activity and the shared Controller and calls show. Because of that
 * order, listView already exists whenever setDebugItems fills it.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidDebugToolScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

import java.util.Vector;

public class AndroidDebugToolScreen extends ScreenBasicFragmentActivity {

    private ListView listView;
    private AndroidDebugToolScreenController presenter ;

    /**
     * Each call replaces the adapter. ArrayAdapter shows each option's toString text in the
     * platform's one-line row layout.
     */
    public void setDebugItems(Vector<AndroidDebugToolScreenController.DebugOption> items) {
        ArrayAdapter<AndroidDebugToolScreenController.DebugOption> adapter =
                new ArrayAdapter<AndroidDebugToolScreenController.DebugOption>(this,  android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actdebugtool);

        listView = findViewById(R.id.actdebugtool_list);
        // The listener reads presenter when a click happens, and presenter is assigned later in
        // this same onCreate.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row's item is the same DebugOption object that was passed in through
                // setDebugItems.
                AndroidDebugToolScreenController.DebugOption itemEntry =
                        (AndroidDebugToolScreenController.DebugOption) listView.getItemAtPosition(position);
                presenter.runOption(itemEntry);
            }
        });

        AppInitializer appInitializer = AppInitializer.getInstanceCompat(this);
        Controller controller = appInitializer.getController();
        // Built only after listView and its listener exist, because show may fill the list through
        // setDebugItems.
        presenter = new AndroidDebugToolScreenController(this, controller);
        presenter.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.DEBUG_TOOL_ID;
    }
}
