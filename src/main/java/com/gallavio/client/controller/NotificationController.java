/*
 * Builds and posts app notifications: each public show method picks texts from the message lookup,
 * a notification code, a back stack of screens and a channel, then hands the NavigationRequest to
 * postNotification with an analytics event. postNotification forwards to the navigator only while
 * the static enabled flag is set, so disableNotifications and enableNotifications gate every
 * instance at once. resetAndPostNotification is the one path that clears all shown notifications
 * and posts regardless of the flag. Thumbnail-based notifications first load a bitmap on RxJava's
 * io scheduler and post from the callback, with no icon when loading fails. Label notifications
 * derive their codes from the label id, and hideNotification removes one by its code.
 */
package com.gallavio.client.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.mediametadata.MediaMetadataUtils;

import app.platform.ServiceLocator;

import app.screen.ScreenNavigator;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.RemoteLabelBitmapsProvider;
import com.gallavio.dal.LabelUserRepositoryImpl;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.LogUtils;
import com.gallavio.util.SizeFormatter;
import com.gallavio.util.StringUtils;

import messages.ErrorMessages;
import messages.MessageLookup;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

public class NotificationController {

	/**
	 * Tag passed to every LogUtils call in this class.
	 */
	private static final String TAG_LOG = "NotificationController";

	/**
	 * Source of every notification text; each show method reads its strings here when it runs, so
	 * the texts follow whatever the lookup returns at that moment.
	 */
	private final MessageLookup    resources;

	/**
	 * Posting, cancelling and the enable and disable paths tolerate null and then do nothing. The
	 * foreground checks and isNotificationShowing in buildNewUsersText call it directly, so those
	 * paths need a non-null navigator.
	 */
	final private ScreenNavigator navigator;

	// Used to disable notifications
	private static boolean enabled = true;

	/**
	 * Takes navigator and resources from the controller's sync manager and source manager through
	 * the two-argument constructor.
	 */
	public NotificationController(Controller controller) {
		this(controller.getSyncManager(),
				controller.getSourceManager());
	}

	public NotificationController(ScreenNavigator navigator, MessageLookup lookup) {
		this.navigator = navigator;
		this.resources = lookup;
	}

	/**
	 * Shared by the four backup-permission methods. The back stack always starts at the home
	 * screen and adds destination only when it is non-null, so a null destination, as the media
	 * variant passes, opens just home. All four post with code 17 on the missing-permission
	 * channel and the same analytics event.
	 */
	private void showBackupMissingPermission(Controller.ScreenID destination, String title, String message){
		List<Controller.ScreenID> backStack = new Vector<>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);
		if(destination != null){
			backStack.add(destination);
		}

		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				17,
				0,
				title,
				title,
				message,
				backStack
		).setCancellable(false).setChannel(ChannelIdProvider.Channel.BACKUP_MISSING_PERMISSION_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.BACKUP_MISSING_PERMISSIONS);
	}

	/**
	 * Nothing is posted while the app is in the foreground. The call log and SMS variants post
	 * without this check.
	 */
	public void showMediaBackupPermission(){
		if(navigator.isAppInForeground()){
			return;
		}

		showBackupMissingPermission(null,
				resources.getMessage("media_auto_backup_missing_permission_notification_title"),
				resources.getMessage("media_auto_backup_missing_permission_notification_message"));
	}

	/**
	 * Like the media variant, it is skipped while the app is in the foreground; tapping leads to
	 * home, then the contacts screen.
	 */
	public void showContactsBackupPermission(){
		if(navigator.isAppInForeground()){
			return;
		}

		showBackupMissingPermission(Controller.ScreenID.CONTACTS_SCREEN_ID,
				resources.getMessage("contacts_auto_backup_missing_permission_notification_title"),
				resources.getMessage("contacts_auto_backup_missing_permission_notification_message"));
	}

	/**
	 * Posts even in the foreground; the back stack is home, then the call log backup screen.
	 */
	public void showCallLogBackupPermission(){
		showBackupMissingPermission(Controller.ScreenID.CALL_LOG_BACKUP_SCREEN,
				resources.getMessage("calllog_auto_backup_missing_permission_notification_title"),
				resources.getMessage("calllog_auto_backup_missing_permission_notification_message"));
	}

	/**
	 * Same as the call log variant, but with the SMS backup screen and its message keys.
	 */
	public void showSmsBackupPermission(){
		showBackupMissingPermission(Controller.ScreenID.SMS_BACKUP_SCREEN,
				resources.getMessage("sms_auto_backup_missing_permission_notification_title"),
				resources.getMessage("sms_auto_backup_missing_permission_notification_message"));
	}

	/**
	 * isEmailInvalid picks between two title and message pairs: true uses the email-not-valid
	 * keys, false the no-email keys. Both open account settings on top of home and post with code
	 * 17, the same code the backup-permission notifications use.
	 */
	public void showZalleRia(boolean isEmailInvalid) {
		List<Controller.ScreenID> backStack = new Vector<>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);
		backStack.add(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID);

		String title = (isEmailInvalid)
				? resources.getMessage("email_invitation_notification_title_email_not_valid")
				: resources.getMessage("email_invitation_notification_title_no_email");

		String description = (isEmailInvalid)
				? resources.getMessage("email_invitation_notification_message_email_not_valid")
				: resources.getMessage("email_invitation_notification_message_no_email");

		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				17,
				0,
				title,
				title,
				description,
				backStack
		).setCancellable(false).setChannel(ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.EMAIL_VALIDATION);
	}

	/**
	 * Title and description come from the same key, with app_name as the second text. The extras
	 * carry 2048 under REFRESHABLE_PLUGIN_ID_PARAM and FACE_RECOGNITION_SHOW_DIALOG set true for
	 * the search gallery screen the back stack ends on.
	 */
	public void showFaceConsent() {
		List<Controller.ScreenID> backStack = new Vector<>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);
		backStack.add(Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID);

		String title = resources.getMessage("enable_face_consent_notification_message");
		String description = resources.getMessage("enable_face_consent_notification_message");

		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				12,
				0,
				title,
				resources.getMessage("app_name"),
				description,
				backStack
		).setCancellable(false)
				.putIntegerExtra("REFRESHABLE_PLUGIN_ID_PARAM", 2048)
				.putBooleanExtra("FACE_RECOGNITION_SHOW_DIALOG", true)
				.setChannel(ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.FACE_CONSENT);
	}

	/**
	 * No back stack is passed; the first and third texts both come from
	 * ErrorMessages.getBrandedMessage on the same key.
	 */
	public void showGracePeriod() {
		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				12,
				0,
				ErrorMessages.getBrandedMessage(resources, "grace_period_message_native_notification"),
				resources.getMessage("app_name"),
				ErrorMessages.getBrandedMessage(resources, "grace_period_message_native_notification"),
				null
		).setCancellable(false).setChannel(ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.GRACE_PERIOD);
	}

	/**
	 * Unlike the other show methods, this one goes through resetAndPostNotification, so it clears
	 * everything already shown and posts even while notifications are disabled. It is also the
	 * only request built with 1 as the second createDefault argument.
	 */
	public void showChangedCredentials() {
		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				12,
				1,
				resources.getMessage("notification_no_longer_active"),
				resources.getMessage("app_name"),
				resources.getMessage("notification_invalid_credentials"),
				null
		).setCancellable(false).setChannel(ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL);
		resetAndPostNotification(request, NotificationAnalytics.Events.CHANGED_CREDENTIALS);
	}

	/**
	 * Code 21 on the collage channel; the EXTRA_SHOW_GALLERY_WITH_COLLAGE_JITT extra is set true
	 * for the home screen it opens.
	 */
	public void showCollage() {
		List<Controller.ScreenID> backStack = new Vector<>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);

		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				21,
				0,
				resources.getMessage("collage_notification_message"),
				resources.getMessage("collage_notification_title"),
				resources.getMessage("collage_notification_message"),
				backStack
		).setCancellable(false).putBooleanExtra("EXTRA_SHOW_GALLERY_WITH_COLLAGE_JITT", true).setChannel(ChannelIdProvider.Channel.COLLAGE_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.COLLAGE);
	}

	/**
	 * Instead of a back stack, the target class comes from the controller's file system info at
	 * call time, so Controller.getInstance() must already be usable here.
	 */
	public void showCreateBlog() {
		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				12,
				0,
				resources.getMessage("blog_notification_invitation_create_blog_subtitle"),
				resources.getMessage("blog_notification_invitation_create_blog_title"),
				resources.getMessage("blog_notification_invitation_create_blog_subtitle"),
				null
		).setCancellable(false).setTargetClass(Controller.getInstance().getFileSystemInfo().getDefaultTargetClass()).setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.CREATE_BLOG);
	}

	/**
	 * Opens the family screen on top of home, with the same text as first and third arguments.
	 */
	public void showCreateFamily() {
		List<Controller.ScreenID> backStack = new Vector<>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);
		backStack.add(Controller.ScreenID.FAMILY_SCREEN);

		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				12,
				0,
				resources.getMessage("family_notification_invitation_create_family"),
				resources.getMessage("app_name"),
				resources.getMessage("family_notification_invitation_create_family"),
				backStack
		).setCancellable(false).setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.CREATE_FAMILY);
	}

	/**
	 * Same shape as showCreateFamily, leading to the marketing frames screen.
	 */
	public void showMarketingFrames() {
		List<Controller.ScreenID> backStack = new Vector<>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);
		backStack.add(Controller.ScreenID.MARKETING_FRAMES_SCREEN_ID);

		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				12,
				0,
				resources.getMessage("marketing_frames_notification"),
				resources.getMessage("app_name"),
				resources.getMessage("marketing_frames_notification"),
				backStack
		).setCancellable(false).setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.MARKETING_FRAMES);
	}

	public void showMyConnections() {
		List<Controller.ScreenID> backStack = new Vector<>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);
		backStack.add(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);

		// The ${APP_NAME} placeholder in the message is replaced with app_name, and the result
		// serves as both the first and third text.
		String title = StringUtils.replacePlaceholder(resources.getMessage("my_connections_notification"), "${APP_NAME}", resources.getMessage("app_name"));

		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				12,
				0,
				title,
				resources.getMessage("app_name"),
				title,
				backStack
		).setCancellable(false).putStringExtra("MY_CONNECTIONS", "FROM_NOTIFICATION").setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.MY_CONNECTIONS);
	}

	/**
	 * Code 20 on the puzzle channel; the back stack is home, then the puzzle screen.
	 */
	public void showPuzzle() {
		List<Controller.ScreenID> backStack = new Vector<>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);
		backStack.add(Controller.ScreenID.PUZZLE_SCREEN_ID);

		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				20,
				0,
				resources.getMessage("puzzle_notification_message"),
				resources.getMessage("puzzle_notification_title"),
				resources.getMessage("puzzle_notification_message"),
				backStack
		).setCancellable(false).setChannel(ChannelIdProvider.Channel.PUZZLE_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.PUZZLE);
	}

	/**
	 * The free space of the private storage path is read when the method runs, formatted by
	 * SizeFormatter and put into ${SIZE}. The normal variant differs only in message key and
	 * analytics event, sharing code 14, channel and back stack.
	 */
	public void showLowSpaceCritical() {
		String text = resources.getMessage("expand_phone_notification_low_space_critical_description")
				.replace("${SIZE}", SizeFormatter.formatSize(Long.valueOf(ServiceLocator.getFileSystemInfo().getAvailableBytes(ServiceLocator.getFileSystemInfo().getPrivateStoragePath()))));
		List<Controller.ScreenID> backStack = new Vector<>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);
		backStack.add(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);

		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				14,
				0,
				text,
				resources.getMessage("app_name"),
				text,
				backStack
		).setCancellable(false).setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.FREE_UP_STORAGE_CRITICAL);
	}

	/**
	 * Same as showLowSpaceCritical, with the normal-level description and event; the available
	 * space is read again here rather than passed in.
	 */
	public void showLowSpaceNormal() {
		String text = resources.getMessage("expand_phone_notification_low_space_normal_description")
				.replace("${SIZE}", SizeFormatter.formatSize(Long.valueOf(ServiceLocator.getFileSystemInfo().getAvailableBytes(ServiceLocator.getFileSystemInfo().getPrivateStoragePath()))));
		List<Controller.ScreenID> backStack = new Vector<>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);
		backStack.add(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);

		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				14,
				0,
				text,
				resources.getMessage("app_name"),
				text,
				backStack
		).setCancellable(false).setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.FREE_UP_STORAGE_NORMAL);
	}

	/**
	 * The SECURE_STUFF extra set to FROM_NOTIFICATION tells the secure stuff screen, reached
	 * through home, how it was opened.
	 */
	public void showThisDevice() {
		List<Controller.ScreenID> backStack = new Vector<>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);
		backStack.add(Controller.ScreenID.SECURE_STUFF_SCREEN_ID);

		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				12,
				0,
				resources.getMessage("thisDevice_unprotectedItems_notificationMessage"),
				resources.getMessage("app_name"),
				resources.getMessage("thisDevice_unprotectedItems_notificationMessage"),
				backStack
		).setCancellable(false).putStringExtra("SECURE_STUFF", "FROM_NOTIFICATION").setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.THIS_DEVICE);
	}

	/**
	 * Like showCreateBlog it passes no back stack; the OpenTvPanel extra carries
	 * FROM_NOTIFICATION.
	 */
	public void showTvPanel() {
		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				12,
				0,
				resources.getMessage("tv_panel_notification_invitation_subtitle"),
				resources.getMessage("tv_panel_notification_invitation_title"),
				resources.getMessage("tv_panel_notification_invitation_subtitle"),
				null
		).setCancellable(false).putStringExtra("OpenTvPanel", "FROM_NOTIFICATION").setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.TV_PANEL);
	}

	// type is the number of new highlights
	public void showLabelNotification(com.gallavio.label.model.Label label, int type, boolean widgetOpen, Bitmap icon) {
		// Exactly 1 gives the single highlight. Every other value, 0 and negatives included, goes
		// to the multiple variant, which shows type minus 1 as its count: for example, type 3
		// shows 2.
		if (type == 1) {
			showHighlightNotification(label, icon, widgetOpen);
		} else {
			showMultipleHighlightsNotification(label, icon, type);
		}
	}

	public void showThumbnailNotification(Long id) {
		// The bitmap loads on the io scheduler, and with no observeOn the chosen callback runs on
		// that thread. On any failure the family notification is still posted, only without an
		// icon.
		loadThumbnailAsync(id).subscribe(/* onSuccess = */ this::showNewStuffNotification, /* onError = */ this::onThumbnailError);
	}

	public void showLabelThumbnailNotification(Label label, String thumbnailId, boolean isNewUser) {
		// A failed cover load, such as a non-numeric thumbnailId, still posts the new-items
		// notification, but with a null icon.
		loadLabelThumbnailAsync(thumbnailId, label).subscribe(/* onSuccess = */ bmp -> onLabelThumbnailLoaded(label, isNewUser, bmp), /* onError = */ ex -> onLabelThumbnailError(label, isNewUser, ex));
	}

	private void onLabelThumbnailLoaded(Label label, boolean isNewUser, Bitmap bmp) throws Exception {
		showNewItemsNotification(label, isNewUser, bmp);
	}

	private void onLabelThumbnailError(Label label, boolean isNewUser, Throwable ignored) throws Exception {
		showNewItemsNotification(label, isNewUser, null);
	}

	private void onThumbnailError(Throwable ignored) throws Exception {
		showNewStuffNotification(null);
	}

	/**
	 * The code is "150" followed by the label id, parsed as an int; for example, id 42 gives
	 * 15042. Integer.parseInt throws NumberFormatException for a negative id or for ids of eight
	 * or more digits, whose result exceeds the int range.
	 */
	private int getNewItemsNotificationId(Label label) {
		return Integer.parseInt("150" + label.getId());
	}

	/**
	 * Same scheme with prefix 160, so id 42 gives 16042 and keeps a label's new-user code apart
	 * from its new-items code. buildNewUsersText and showNewUsersNotification both compute it
	 * here, so they always agree.
	 */
	private int getNewUsersNotificationId(Label label) {
		return Integer.parseInt("160" + label.getId());
	}

	/**
	 * fromCallable defers loadThumbnail until subscribe. RxJava signals a null return as an error,
	 * so a failed decode also reaches onThumbnailError.
	 */
	private io.reactivex.Single<Bitmap> loadThumbnailAsync(Long id) {
		Callable<Bitmap> load = () -> loadThumbnail(id);
		return io.reactivex.Single.fromCallable(load).subscribeOn(io.reactivex.schedulers.Schedulers.io());
	}

	private io.reactivex.Single<Bitmap> loadLabelThumbnailAsync(String thumbnailId, Label label) {
		Callable<Bitmap> loadFile = () -> fetchLabelThumbnail(thumbnailId, label);
		return io.reactivex.Single.fromCallable(loadFile).subscribeOn(io.reactivex.schedulers.Schedulers.io());
	}

	/**
	 * Looks up the stored record by key in the transport plugin's active table, asks a
	 * ThumbnailsProvider for a local preview path and decodes that file; BitmapFactory.decodeFile
	 * returns null when the file cannot be decoded.
	 */
	private static Bitmap loadThumbnail(Long id) throws Exception {
		RefreshablePlugin plugin = Controller.getInstance().getConnector().getTransport();
		StorageRecord record = MediaMetadataUtils.getItemByKey(id, plugin.getActiveTable());
		ThumbnailsProvider provider = new ThumbnailsProvider(plugin.getSyncHandler(), plugin.getSource(), Controller.getInstance());
		String previewPath = provider.fetchPreview(record, plugin.getActiveTable());
		return BitmapFactory.decodeFile(previewPath);
	}

	/**
	 * thumbnailId is parsed as the numeric user id that getCover takes along with the label guid.
	 * A non-numeric id throws NumberFormatException, which the Single delivers to the error
	 * callback.
	 */
	private Bitmap fetchLabelThumbnail(String thumbnailId, Label label) throws Exception {
		long longUserId = Long.parseLong(thumbnailId);
		String labelGuid = label.getGuid();
		RemoteLabelBitmapsProvider sapiUi = createSapiUi();
		return sapiUi.getCover(longUserId, labelGuid);
	}

	/**
	 * Builds a fresh handler, client and manager chain from the current configuration on every
	 * call; nothing is cached between thumbnail loads.
	 */
	private RemoteLabelBitmapsProvider createSapiUi() {
		Configuration configuration = Controller.getInstance().getConfiguration();
		SapiHandler sapiHandler = new SapiHandler(configuration, configuration.createCredentialsHandler());
		SapiSyncClient sapiSyncClient = new SapiSyncClient(configuration);
		LabelSapiManager labelSapiManager = new LabelSapiManager(sapiHandler, sapiSyncClient);
		return new RemoteLabelBitmapsProvider(labelSapiManager);
	}

  /**
   * The text is built before posting, because buildNewUsersText asks whether this label's
   * new-users notification is already showing. isNewUser sets modal, and the extras give the
   * opened screen the label id and the user notification type.
   */
  public void showNewUsersNotification(Label label, List<String> userIds, boolean isNewUser) {
    String notificationText = buildNewUsersText(label, userIds);
    NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
        getNewUsersNotificationId(label),
        0,
        notificationText,
        resources.getMessage("app_name"),
        notificationText,
        null
    )
        .setCancellable(false)
        .setModal(isNewUser)
        .putLongExtra("LABEL_ID_FROM_NOTIFICATION", label.getId())
        .putStringExtra("LABEL_NOTIFICATION_TYPE",
            "USER_NOTIFICATION_TYPE")
        .setChannel(ChannelIdProvider.Channel.NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL);
    postNotification(request, NotificationAnalytics.Events.NEW_USERS_IN_LABEL);
  }

  /**
   * Reached only from the thumbnail callbacks; preview is null when loading failed, and the
   * notification is then posted without an icon.
   */
  private void showNewStuffNotification(Bitmap preview) {
		List<Controller.ScreenID> backStack = new Vector<>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);
		backStack.add(Controller.ScreenID.FAMILY_SCREEN);
		String title = resources.getMessage("family_wall_new_stuff_in_family_hub_notification");
		String text = resources.getMessage("family_wall_new_stuff_in_family_hub_notification");
		final NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				12,
				0,
				title,
				resources.getMessage("app_name"),
				text,
				backStack
		)
				.setCancellable(false)
				.setModal(true)
				.setIcon(preview)
				.setChannel(ChannelIdProvider.Channel.NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.NEW_STUFF_IN_FAMILY);
	}

  /**
   * Modal, like the new-stuff notification, and posted with code 12 on the new-content channel,
   * leading to the family screen.
   */
  public void showNewMembersInFamily() {
		List<Controller.ScreenID> backStack = new Vector<>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);
		backStack.add(Controller.ScreenID.FAMILY_SCREEN);
		String text = resources.getMessage("family_notification_new_members_in_family");
		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				12,
				0,
				text,
				resources.getMessage("app_name"),
				text,
				backStack
		)
				.setCancellable(false)
				.setModal(true)
				.setChannel(ChannelIdProvider.Channel.NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.NEW_MEMBER_IN_FAMILY);
	}

  /**
   * The code comes from getNewItemsNotificationId, so each label has its own new-items
   * notification; the extras mark the item notification type.
   */
  public void showNewItemsNotification(Label label, boolean isNewUser, Bitmap icon) {
    String notificationText = buildNewItemsText(label);
    NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
        getNewItemsNotificationId(label),
        0,
        notificationText,
        resources.getMessage("app_name"),
        notificationText,
        null
    )
        .setCancellable(false)
        .setModal(isNewUser)
        .setIcon(icon)
        .putLongExtra("LABEL_ID_FROM_NOTIFICATION", label.getId())
        .putStringExtra("LABEL_NOTIFICATION_TYPE",
            "ITEM_NOTIFICATION_TYPE")
        .setChannel(ChannelIdProvider.Channel.NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL);
    postNotification(request, NotificationAnalytics.Events.NEW_ITEMS_IN_LABEL);
  }

  /**
   * SecureRandom picks 0 or 1, since MESSAGES_COUNT is 2. The same index selects both title texts
   * and the message through getIndexedMessage, and the switch below posts with the event that
   * matches that index.
   */
  public void showAlveLin(Bitmap icon) {
    List<Controller.ScreenID> backStack = new Vector<>();
    backStack.add(Controller.ScreenID.HOME_SCREEN_ID);
    backStack.add(Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID);

    int randomNotificationMessageNumber = new SecureRandom().nextInt(MESSAGES_COUNT);

    NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
        18,
        0,
        resources.getIndexedMessage("pic_of_the_day_notification_title",
            randomNotificationMessageNumber),
        resources.getIndexedMessage("pic_of_the_day_notification_title",
            randomNotificationMessageNumber),
        resources.getIndexedMessage("pic_of_the_day_notification_message",
            randomNotificationMessageNumber),
        backStack
    )
        .setCancellable(false)
        .setIcon(icon)
        .putSerializableExtra("EXTRA_WIDGET_ID",
            MainScreenController.WidgetId.HIGHLIGHT_WIDGET)
        .setChannel(ChannelIdProvider.Channel.NEW_PIC_OF_THE_DAY_NOTIFICATION_CHANNEL);

    // Only indexes 0 and 1 post; any other index would build the request and post nothing.
    switch (randomNotificationMessageNumber) {
      case 0:
        postNotification(request,
            NotificationAnalytics.Events.NEW_PIC_OF_THE_DAY_MESSAGE_0);
        break;
      case 1:
        postNotification(request,
            NotificationAnalytics.Events.NEW_PIC_OF_THE_DAY_MESSAGE_1);
        break;
      default:
        break;
    }
  }

	/**
	 * Cancels every notification through the navigator and does nothing when the navigator is
	 * null.
	 */
	public void clearListenerNotifications() {
		if (navigator != null) {
      navigator.cancelAllNotifications();
    }
	}

	/**
	 * notificationId is the code the notification was posted with, so each caller must pass the same
	 * number it used when showing it.
	 */
	public void hideNotification(int notificationId) {
      LogUtils.debug(TAG_LOG, () -> hideLogMessage(notificationId));
      if (navigator != null) {
        navigator.cancelNotification(notificationId);
      }
	}

	/**
	 * Code 22 on the sync-in-progress channel; hideWakeupNotification must cancel with the same
	 * number.
	 */
	public void showWakeupNotification() {
		List<Controller.ScreenID> backStack = new Vector<Controller.ScreenID>();
		backStack.add(Controller.ScreenID.HOME_SCREEN_ID);

		String title = resources.getMessage("wakeup_notification_title");
		String content = resources.getMessage("wakeup_notification_message");
		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				22,
				0,
				title,
				resources.getMessage("app_name"),
				content,
				backStack
		).setCancellable(false).setChannel(ChannelIdProvider.Channel.SYNC_IN_PROGRESS_CHANNEL);
		postNotification(request, NotificationAnalytics.Events.WAKEUP);
	}

	public void hideWakeupNotification() {
		// 22 matches the code passed to createDefault in showWakeupNotification.
		hideNotification(22);
	}

	private void showHighlightNotification(com.gallavio.label.model.Label label, Bitmap icon, boolean widgetOpen) {
		// Movie mode needs at least 5 items. For example, widgetOpen true with 3 items falls back
		// to the plain text, an app_name title and PLAY_MONTAGE_FROM_NOTIFICATION false.
		if (widgetOpen && label.getItems().size() < 5) {
			widgetOpen = false;
		}
		String notificationText = widgetOpen ? resources.getMessage("highlight_notification_watch_movie_text") : resources.getMessage("highlight_notification_text");
		notificationText = StringUtils.replacePlaceholder(notificationText, "${LABEL_NAME}", label.getName());
		String title = widgetOpen ? resources.getMessage("highlight_notification_watch_movie_title") : resources.getMessage("app_name");
		title = StringUtils.replacePlaceholder(title, "${LABEL_NAME}", label.getName());

		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				19,
				0,
				notificationText,
				title,
				notificationText,
				null
		)
				.setCancellable(false)
				.setIcon(icon)
				.putSerializableExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET)
				.putLongExtra("HIGHLIGHT_GUID_FROM_NOTIFICATION", label.getLabelid())
				.putBooleanExtra("PLAY_MONTAGE_FROM_NOTIFICATION", widgetOpen)
				.setChannel(ChannelIdProvider.Channel.HIGHLIGHTS_NOTIFICATION_CHANNEL);

		// Origin "event" or "flashback" picks its own event, with a movie variant when widgetOpen
		// survived the item check; any other origin, null included, stays unknown.
		NotificationAnalytics.Events event = NotificationAnalytics.Events.NEW_HIGHLIGHT_UNKNOWN;
		String origin = label.getOrigin();
		if ("event".equals(origin)) {
			event = widgetOpen ? NotificationAnalytics.Events.NEW_HIGHLIGHT_EVENT_MOVIE : NotificationAnalytics.Events.NEW_HIGHLIGHT_EVENT;
		} else if ("flashback".equals(origin)) {
			event = widgetOpen ? NotificationAnalytics.Events.NEW_HIGHLIGHT_FLASHBACK_MOVIE : NotificationAnalytics.Events.NEW_HIGHLIGHT_FLASHBACK;
		}
		postNotification(request, event);
	}

	/**
	 * Both placeholders are replaced in turn, and ${N} gets type minus 1. It shares code 19 with
	 * the single highlight but does not set the montage extra.
	 */
	private void showMultipleHighlightsNotification(com.gallavio.label.model.Label label, Bitmap icon, int type) {
		String notificationText = resources.getMessage("highlight_notification_text_multiple");
		notificationText = StringUtils.replacePlaceholder(notificationText,"${LABEL_NAME}", label.getName());
		notificationText = StringUtils.replacePlaceholder(notificationText,"${N}", String.valueOf(type - 1));
		NavigationRequest request = NavigationRequest.NavigationRequestFactory.createDefault(
				19,
				0,
				notificationText,
				resources.getMessage("app_name"),
				notificationText,
				null
		)
				.setCancellable(false)
				.setIcon(icon)
				.putSerializableExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET)
				.putLongExtra("HIGHLIGHT_GUID_FROM_NOTIFICATION", label.getLabelid())
				.setChannel(ChannelIdProvider.Channel.HIGHLIGHTS_NOTIFICATION_CHANNEL);

		postNotification(request, NotificationAnalytics.Events.NEW_HIGHLIGHT_MULTIPLE);
	}

	/**
	 * These helpers build the log texts passed to LogUtils as suppliers.
	 */
	private static String hideLogMessage(int notificationId) {
		return "Hiding notification with id " + notificationId;
	}

	private static String showLogMessage(int code) {
		return "Show notification with id " + code;
	}

	private static String dontShowLogMessage(int code) {
		return "Don't show notification with id " + code;
	}

	private static String ignoringLogMessage(NavigationRequest request) {
		return "Ignoring if notifications are available and showing notification with id " + request.getCode();
	}

	/**
	 * The enabled flag is static, so this silences postNotification in every instance, not just
	 * this one. navigator.disableNotifications runs only after the flag is cleared.
	 */
	public synchronized void disableNotifications() {
		LogUtils.info(TAG_LOG, () -> disableNotificationsLogMessage());
		enabled = false;
		if (navigator != null) {
			navigator.disableNotifications();
		}
	}

	private static String disableNotificationsLogMessage() {
		return "disableNotifications";
	}

	/**
	 * This sets the same shared flag for every instance, and navigator.enableNotifications runs after the flag is set.
	 */
	public synchronized void enableNotifications() {
		LogUtils.info(TAG_LOG, () -> enableNotificationsLogMessage());
		enabled = true;
		if (navigator != null) {
            navigator.enableNotifications();
        }
	}

	private static String enableNotificationsLogMessage() {
		return "enableNotifications";
	}

	/**
	 * The code is read once for logging. When disabled, the request is only logged and not kept
	 * anywhere. With a null navigator the show message is still logged, but nothing is posted.
	 */
	private void postNotification(final NavigationRequest par, final NotificationAnalytics.Events analyticsEvent) {
		final int code = par.getCode();
		if (enabled) {
			LogUtils.debug(TAG_LOG, () -> showLogMessage(code));
			if(navigator!=null){
				navigator.showNotification(par, analyticsEvent);
			}
		} else {
			LogUtils.debug(TAG_LOG, () -> dontShowLogMessage(code));
		}
	}

	// Forces the notification even if notifications are disabled
	private void resetAndPostNotification(final NavigationRequest par, final NotificationAnalytics.Events analyticsEvent) {
		// remove all
		clearListenerNotifications();

		// This path skips the enabled check, so it posts even while notifications are disabled.
		// The notifications are cancelled before the request is shown, so the cancel never removes this
		// request.
		LogUtils.debug(TAG_LOG, () -> ignoringLogMessage(par));
		if (navigator != null) {
			navigator.showNotification(par, analyticsEvent);
		}
	}

  private String buildNewUsersText(Label label, List<String> userIds) {
    // A single id still counts as multiple when a notification with this label's new-users code is
    // already showing, so a later arrival switches to the plural text. An empty list takes the
    // plural branch only when that code is already showing.
    boolean multipleNewUsers =
        userIds.size() > 1 || navigator.isNotificationShowing(getNewUsersNotificationId(label));
    // The label type goes to getTitleMessage along with each key.
    String labelType = label.getLabelType();
    if (multipleNewUsers) {
      String placeholderText =
          resources.getTitleMessage("label_notification_new_multiusers_text", labelType);
      return StringUtils.replacePlaceholder(placeholderText, "${LABEL_NAME}", label.getName());
    } else {
      String placeholderText =
          resources.getTitleMessage("label_notification_new_user_text", labelType);
      placeholderText = StringUtils.replacePlaceholder(placeholderText,
          "${LABEL_NAME}", label.getName());

      // Starts empty, so an IOException from the lookup leaves it empty and the generic user text
      // is used.
      String userName = "";
      try {
        // Only the first id is looked up. With an empty list and no new-users notification
        // showing, userIds.get(0) throws IndexOutOfBoundsException, which is not caught here.
        userName =
            LabelUserRepositoryImpl.getInstance().getLabelUserByUserId(userIds.get(0), label.getId())
                .toString();
      } catch (IOException e) {
        LogUtils.warning(TAG_LOG, NotificationController::nameErrorMessage, e);
      }
      // An empty name, from a failed lookup or an empty toString, becomes the generic user text
      // before it replaces ${USER_NAME}.
      userName = StringUtils.isEmpty(userName) ?
          resources.getMessage("label_notification_generic_user_text") : userName;

      return StringUtils.replacePlaceholder(placeholderText,
          "${USER_NAME}", userName);
    }
  }

  private static String nameErrorMessage() {
    return "Cannot get the first/last name of the label member";
  }

  /**
   * Only ${LABEL_NAME} is replaced; the wording depends on the label type passed with the key.
   */
  private String buildNewItemsText(Label label) {
    String placeholderText =
        resources.getTitleMessage("label_notification_new_items_text", label.getLabelType());
    return StringUtils.replacePlaceholder(placeholderText,
        "${LABEL_NAME}", label.getName());
  }

  /**
   * Bound for nextInt in showAlveLin, so the index there is always 0 or 1, matching the two switch
   * cases that post.
   */
  private static final int MESSAGES_COUNT = 2;

}
