/*
 * Label screen with edit actions for a label: delete, rename, add items, stop sharing, get link,
 * play montage and view members. Each action is forwarded to the label controller from
 * getLabelController. LabelsMenuProvider builds the options menu according to whether the mail
 * service is available. The stored menu is used to keep the multiselect action out of the action
 * bar while this screen shows it, and to restore that action on destroy. onResume opens the
 * members screen once if the launching intent carries the user notification marker. A successful
 * pick result with request code 4 adds the picked item ids to this label.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.platform.ServiceLocator;

import com.gallavio.android.activities.view.LabelsMenuProvider;
import com.gallavio.android.ViewUtils;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MailServiceChecker;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.zefiro.R;

import messages.MessageLookup;

import java.util.Hashtable;

public class AndroidEditableLabelView extends LabelCoverActivity {

	/**
	 * Null until onCreateOptionsMenu runs; until then the multiselect helpers change nothing.
	 */
	private Menu optionsMenu = null;
	
	/**
	 * Set in onCreate from the controller's services and passed to MailServiceChecker when the
	 * menu is built.
	 */
	protected com.gallavio.client.services.ExternalServicesStore labelService;
	
	LabelsMenuProvider labelsMenuProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		labelService = Controller.getInstance().getServices();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        	        
        this.optionsMenu = menu;	        	
        boolean isAvailable = MailServiceChecker.isMailAvailable(screen.getId(), labelService, false);
                    
        // A new provider is made each time the menu is created, so after invalidateOptionsMenu it
        // reflects the label that was read again.
        labelsMenuProvider = new LabelsMenuProvider(this, currentLabel, getLabelController(), isAvailable);
        labelsMenuProvider.populateContextMenu(menu, currentLabel);
        
        return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if(optionsMenu != null) {
        	// The multiselect item is moved out of the action bar each time the screen returns to
        	// the foreground.
        	hideMultiselectAction();
        }

        // Check if the intent has the marker saying that this activity should open
        // the members screen because of a notification
        Intent intent = getIntent();
        if(intent.hasExtra("EXTRA_LABEL_NOTIFICATION_TYPE")) {
        	// Only the USER_NOTIFICATION_TYPE value triggers navigation; any other value stays in
        	// the intent.
        	if(intent.getStringExtra("EXTRA_LABEL_NOTIFICATION_TYPE")
        			.equals("USER_NOTIFICATION_TYPE")) {
        		
        		// Remove the extra from the intent, otherwise it will be delivered back whenever
        		// the activity is recreated
        		Bundle extras = intent.getExtras();
        		extras.remove("EXTRA_LABEL_NOTIFICATION_TYPE");
        		intent.replaceExtras(extras);
        		
            	openMembersScreen();
        	}
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// Runs on every menu preparation, so the multiselect item is set back to
    	// SHOW_AS_ACTION_NEVER each time.
    	hideMultiselectAction();
        
        return true;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
        if(optionsMenu != null) {
        	// Puts the multiselect item back to SHOW_AS_ACTION_IF_ROOM when this screen is
        	// destroyed.
        	showMultiselectAction();
        }
    }
    
    private void hideMultiselectAction() {
    	setMultiselectShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    private void showMultiselectAction() {
    	setMultiselectShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Both helpers go through here; if there is no menu yet, or the menu lacks the multiselect
     * item, nothing changes.
     */
    private void setMultiselectShowAsAction(int showAction) {
    	if(optionsMenu != null) {
    		MenuItem item = optionsMenu.findItem(R.id.menuid_enter_multiselect);
    		if(item != null) {
    			// The menu item may be missing from the menu
    			item.setShowAsAction(showAction);
    		}
    	}    	
    }
    
    @Override
    public void reloadLabel() {
    	super.reloadLabel();
    	// The label is read again after the superclass reload, and the menu is then rebuilt so its
    	// entries match it.
    	currentLabel = controller.getLabels().getLabel(labelId);
    	invalidateOptionsMenu();
    }

    @Override
    public void showSettings() {
    	// The presenter calls this, from its refresher's thread, when the label changes (a rename,
    	// Stop sharing). The menu's label is fetched again; the label that AndroidAlbumView
    	// prepared for its header (super.reloadLabel would replace it) is left to its loadLabelAndRefresh.
    	runOnUiThread(() -> {
    		currentLabel = controller.getLabels().getLabel(labelId);
    		invalidateOptionsMenu();
    	});
    }

    private void openMembersScreen() {
    	Controller c = Controller.getInstance();

        // Prepare screen's parameters
        Hashtable<String, Object> params = new Hashtable<String, Object>();

        // The members screen receives only the label id, under EXTRA_LABEL_ID.
        params.put("EXTRA_LABEL_ID", labelId);
        
        // Navigate to the screen
        c.getDisplayManager().showScreenWithData(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Only successful results with request code 4 are handled here, taking the ids from the
    	// AndroidPickItemsFromSource_itemIds long array. The label controller still receives every
    	// result afterwards.
    	if (resultCode == Activity.RESULT_OK) {
    		switch (requestCode) {
    		case 4:
                Bundle bundle = data.getExtras();
                long[] itemIds = bundle.getLongArray("AndroidPickItemsFromSource_itemIds");
                addItemsToLabel(itemIds);
                break;
    		}
    	}
    	
    	// Forward this event to the label controller
    	getLabelController().onActivityResult(requestCode, resultCode, data);
    }

    protected void addItemsToLabel(long[] itemIds) {
		// The ids become a vector, and the label is identified by its id alone, with a null name.
		getLabelController().applyLabelToItems(ViewUtils.toLongVector(itemIds), new Label(labelId, null), false);
    }

    @Override
	public void showRenameDialog(Label l) {
		
		final AndroidEditableLabelView thisView = this;
		MessageLookup messages = controller.getLocalization();
		
    	// The dialog appears only while the activity is resumed. The argument l is ignored, and
    	// the field is prefilled with currentLabel's name.
    	if(!isResumedState()) {
            return;
        }

		// The title is a pair message built with the screen's name. OK passes the entered text to
		// renameLabel; cancel has no action.
		ServiceLocator.getDialogManager().showActivityEditTextDialog(
				this,
				messages.getPairMessage("add_to_label_picker_add_label_dialog_title", screen.getName()), 
				currentLabel.getName(), 
				false, 
				messages.getMessage("dialog_ok"), 
				(s) -> { thisView.renameLabel(s); }, 
				messages.getMessage("dialog_cancel"),
				null);
	}
    
    private void renameLabel(String name){
		doRename(name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Each handled case returns true; any other id returns whatever the superclass handler
    	// returns.
    	boolean ret = true;
    	
    	switch (item.getItemId()) {
    		case R.id.menu_label_delete:
    			deleteLabel();
    			break;
    		
    		case R.id.menu_label_rename:
    			// null is enough here because showRenameDialog reads currentLabel, not its
    			// argument.
    			showRenameDialog(null);
    			break;
    			
    		case R.id.menu_label_addto:
    			launchPickItem(null, LabelActionsView.LaunchPickItemOptions.ADDTO);
    			break;
    			
    		case R.id.menu_label_remove_share:
    			removeShare();
    			break;
    			
    		case R.id.menu_label_get_link:
    			getLink();
    			break;
    			
    		case R.id.menu_label_play_montage:
    			playMontage();
    			break;
    			
    		case R.id.menu_label_view_members:
    			openMembersScreen();
    			break;
    			
    		default:
    			ret = super.onOptionsItemSelected(item);
    			break;
    	}
    	return ret;
    }

    protected void removeShare() {
		getLabelController().removeShare(currentLabel);
    }
    
    protected void getLink() {
		getLabelController().onShareLabel(new Label(labelId, null));
    }

    public void playMontage() {
		getLabelController().onLabelPicked(new Label(labelId, null));
    }

    protected void deleteLabel() {
		// Unlike the other actions, deletion sends the current name along with the id.
		getLabelController().onDeleteLabel(new Label(labelId, currentLabel.getName()));
    }
    
    protected void doRename(String name) {
    	// An empty name leaves the label unchanged, but a name made only of spaces is not empty
    	// and is still sent.
    	if(!name.isEmpty()) {
    		// Create object and store in the map
    		Label label = new Label(labelId, name);
    		// Finally perform the renaming in the controller
    		getLabelController().openLabel(label);
    	}
    }
}
