package com.gallavio.client.controller;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.util.bus.BusMessage;

import app.screen.ScreenNavigator;
import app.screen.SettingsView;
import app.sync.refresh.RefreshablePlugin;

import ui.ThumbnailsScreen;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

/**
 * Listens for refresh messages relative to a source plugin. When a network
 * refresh message for that plugin is received, the target screen reloads its content.
 */
public class RefreshBusListener implements BusListener {
  /**
   * The target screen
   */
  protected SettingsView target;
  /**
   * The plugin whose refresh messages are handled
   */
  protected RefreshablePlugin account;
  /**
   * The sync manager used to close the target screen
   */
  protected ScreenNavigator syncManager;
  
  /**
   * The constructor does not register on the bus. Call registerBus to receive messages and
   * unregisterBus to stop.
   */
  public RefreshBusListener(Controller controller, SettingsView target, RefreshablePlugin account) {
    this.target = target;
    this.account = account;
    syncManager = controller.getSyncManager();
  }

  /**
   * Asks the sync manager to close the target screen.
   */  
  private void requestRefresh() {
    // onStart and onResume both close the target screen through the navigator.
    syncManager.closeScreen(target);
  }

  /**
   * Process a refresh message. Invites the target table to reload its content
   * when a network refresh of the plugin is received.
   *
   * @param message the refresh message
   */
  @Override
  public void onMessage(BusMessage message) {
    if (message instanceof RefreshMessage) {
      RefreshMessage refreshMessage = (RefreshMessage)message;
      int messageRefreshMode = refreshMessage.getRefreshMode();
      // Modes 0, 1 and 2 pass this check, but only mode 1 reloads the screen. All other modes are
      // ignored.
      if ((messageRefreshMode == 0) || 
          (messageRefreshMode == 1) ||
          (messageRefreshMode == 2)) {
              
        // The source is compared by reference with the plugin given to the constructor.
        if (refreshMessage.getSource() == account) {
          if (refreshMessage.getRefreshMode() == 1) {
            refreshScreen();
          }
        }
      }
    }           
  }

  /**
   * Nothing to deallocate here
   */
  public void onCleared() {
  }

  public void onStart() {
    requestRefresh();
  }

  public void onResume() {
    requestRefresh();
  }
  
  public void registerBus() {
    GlobalEventBus.register(RefreshMessage.class, this);
  }

  public void unregisterBus() {
    GlobalEventBus.unregister(RefreshMessage.class, this);
  }

  protected void refreshScreen() {
    ThumbnailsScreen thumbnailsScreen = target.getThumbnailsScreen();
    // With no thumbnails screen, there is nothing to reload.
    if(thumbnailsScreen != null) {
        thumbnailsScreen.getPresenter().reloadItems();
    }

  }

    @Override
    public boolean isPersistent() {
        return false;
    }
}
