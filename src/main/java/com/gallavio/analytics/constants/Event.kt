/*
 * Enumerates the analytics events the app can record, each bound through resId to an Int from
 * ResourceIds. Constants are grouped by feature: generic actions, account and permission steps,
 * notification triples, home cards, puzzles, subscriptions, backup choices and creation menus. A
 * caller picks a constant and reads resId. Most constants have an id of their own, but a few reuse
 * one held by another constant here or in ActivityName, and those record the same Int.
 */
package com.gallavio.analytics.constants

import app.analytics.ResourceIds

/**
 * Each constant fixes its resId at construction and never changes it. Declaration order sets
 * ordinal and values() order, so inserting a constant in the middle shifts the ordinals of
 * everything after it.
 */
enum class Event(val resId: Int) {

    // Generic actions
    FAVORITE(ResourceIds.favorite),
    SHARE(ResourceIds.share),
    REMOVE_SHARE(ResourceIds.removeShare),
    XCLOUD(ResourceIds.xcloud),
    SIGNUP(ResourceIds.signup),
    LOGIN(ResourceIds.login),
    LOGOUT_FROM_SERVER(ResourceIds.logoutFromServer),
    LOGOUT_FROM_USER(ResourceIds.logoutFromUser),
    EMPTY_TRASH(ResourceIds.emptyTrash),
    IMPORT(ResourceIds.importEvent),
    MULTISELECT(ResourceIds.multiselect),
    DELETE(ResourceIds.delete),
    PLAY(ResourceIds.play),
    SEARCH(ResourceIds.search),
    SAVE_TO_DEVICE(ResourceIds.saveToDevice),
    /**
     * Free up space start and completion are separate events, and the numbered popups 2 through 5
     * plus MORE each get their own id, so a report can tell which popup was shown.
     */
    FREE_UP_SPACE_STARTED(ResourceIds.freeUpSpaceStarted),
    FREE_UP_SPACE_COMPLETED(ResourceIds.freeUpSpaceCompleted),
    FREE_UP_SPACE_POPUP_2(ResourceIds.freeUpSpacePopup2),
    FREE_UP_SPACE_POPUP_3(ResourceIds.freeUpSpacePopup3),
    FREE_UP_SPACE_POPUP_4(ResourceIds.freeUpSpacePopup4),
    FREE_UP_SPACE_POPUP_5(ResourceIds.freeUpSpacePopup5),
    FREE_UP_SPACE_POPUP_MORE(ResourceIds.freeUpSpacePopupMore),
    FREE_UP_SPACE(ResourceIds.freeUpSpace),
    FAMILYHUB(ResourceIds.familyhub),
    MEDIA_ALBUM(ResourceIds.mediaAlbum),
    MUSIC_PLAYLIST(ResourceIds.musicPlaylist),
    FILES_SET(ResourceIds.filesSet),

    /**
     * Editing account info and choosing a profile photo are logged as separate events.
     */
    EDIT_ACCOUNT_INFO(ResourceIds.editAccountInfo),
    SELECT_PROFILE_PHOTO(ResourceIds.selectProfilePhoto),

    /**
     * START, CONTINUE and the two FAILED constants each carry their own id, so an invalid address
     * and a server error are counted apart.
     */
    EMAIL_REQUEST_START(ResourceIds.emailRequestStart),
    EMAIL_REQUEST_CONTINUE(ResourceIds.emailRequestContinue),
    EMAIL_REQUEST_FAILED_INVALID_EMAIL(ResourceIds.emailRequestFailedInvalidEmail),
    EMAIL_REQUEST_FAILED_SERVER_ERROR(ResourceIds.emailRequestFailedServerError),

    /**
     * For device identifier lookups, the hardware serial and the Android ID each have their own
     * not-found event.
     */
    HW_SERIAL_NUMBER_NOT_FOUND(ResourceIds.hwSerialNumberNotFound),
    ANDROID_ID_NOT_FOUND(ResourceIds.androidIdNotFound),

    /**
     * The main disclaimer and the not-granted warning each get a SHOWN event plus an OK and a KO
     * reply, and ALL_PERMISSIONS_GRANTED stands apart, giving seven distinct ids.
     */
    PERMISSIONS_MAIN_DISCLAIMER_SHOWN(ResourceIds.permissionsMainDisclaimerShown),
    PERMISSIONS_MAIN_DISCLAIMER_REPLIED_OK(ResourceIds.permissionsMainDisclaimerRepliedOk),
    PERMISSIONS_MAIN_DISCLAIMER_REPLIED_KO(ResourceIds.permissionsMainDisclaimerRepliedKo),
    PERMISSIONS_MAIN_WARN_NOT_GRANTED_SHOWN(ResourceIds.permissionsMainWarnNotGrantedShown),
    PERMISSIONS_MAIN_WARN_NOT_GRANTED_REPLIED_OK(ResourceIds.permissionsMainWarnNotGrantedRepliedOk),
    PERMISSIONS_MAIN_WARN_NOT_GRANTED_REPLIED_KO(ResourceIds.permissionsMainWarnNotGrantedRepliedKo),
    PERMISSIONS_MAIN_ALL_PERMISSIONS_GRANTED(ResourceIds.permissionsMainAllPermissionsGranted),

    QUOTA_NOT_VALID(ResourceIds.quotaNotValid),

    /**
     * Each of these feature touch points has exactly one constant and its own id. CAST_ITEM and
     * CAST_CONNECTION are kept apart.
     */
    WELCOME_SCREEN_SWIPE(ResourceIds.welcomeScreenSwipe),
    BLOG_SCREEN(ResourceIds.blogScreen),
    BLOG_SCREEN_WITH_ACTION(ResourceIds.blogScreenWithAction),
    WATCHFOLDER_CONF_CHANGED(ResourceIds.watchfolderConfChanged),
    MY_CONNECTIONS(ResourceIds.myConnections),
    CAST_ITEM(ResourceIds.castItem),
    CAST_CONNECTION(ResourceIds.castConnection),
    ADDRESSBOOK_TYPE(ResourceIds.addressbookType),
    SECURE_STUFF(ResourceIds.secureStuff),
    UPLOAD(ResourceIds.upload),
    PROMOTION(ResourceIds.promotion),
    FOLDERS_ITEM_OPEN(ResourceIds.foldersItemOpen),
    USER_ACTIVITY(ResourceIds.userActivity),

    /**
     * MOVIE_HOOK_FROM_MENU_ITEM and COLLAGE_HOOK are separate from the MENU_ITEM_GALLERY_CREATE
     * constants further down, which carry ids of their own.
     */
    MONTAGE_PLAY(ResourceIds.montagePlay),
    MONTAGE_SAVE(ResourceIds.montageSave),
    MOVIE_HOOK_FROM_MENU_ITEM(ResourceIds.movieHookFromMenuItem),

    COLLAGE_START(ResourceIds.collageStart),
    COLLAGE_SAVE(ResourceIds.collageSave),
    COLLAGE_JITT_SHOW(ResourceIds.collageJittShow),
    COLLAGE_HOOK(ResourceIds.collageHook),

    // Notifications
    NOTIFICATION_CHANGED_CREDENTIALS_SHOW(ResourceIds.notificationChangedCredentialsShow),
    /**
     * Each notification type below has SHOW, CLICK and DISMISS constants in that order, each with
     * its own id. Keeping that triple for a new type lets show, click and dismiss counts line up
     * per notification.
     */
    NOTIFICATION_CHANGED_CREDENTIALS_CLICK(ResourceIds.notificationChangedCredentialsClick),
    NOTIFICATION_CHANGED_CREDENTIALS_DISMISS(ResourceIds.notificationChangedCredentialsDismiss),
    NOTIFICATION_CREATE_FAMILY_SHOW(ResourceIds.notificationCreateFamilyShow),
    NOTIFICATION_CREATE_FAMILY_CLICK(ResourceIds.notificationCreateFamilyClick),
    NOTIFICATION_CREATE_FAMILY_DISMISS(ResourceIds.notificationCreateFamilyDismiss),
    NOTIFICATION_NEW_STUFF_IN_FAMILY_SHOW(ResourceIds.notificationNewStuffInFamilyShow),
    NOTIFICATION_NEW_STUFF_IN_FAMILY_CLICK(ResourceIds.notificationNewStuffInFamilyClick),
    NOTIFICATION_NEW_STUFF_IN_FAMILY_DISMISS(ResourceIds.notificationNewStuffInFamilyDismiss),
    NOTIFICATION_NEW_MEMBER_IN_FAMILY_SHOW(ResourceIds.notificationNewMemberInFamilyShow),
    NOTIFICATION_NEW_MEMBER_IN_FAMILY_CLICK(ResourceIds.notificationNewMemberInFamilyClick),
    NOTIFICATION_NEW_MEMBER_IN_FAMILY_DISMISS(ResourceIds.notificationNewMemberInFamilyDismiss),
    NOTIFICATION_CREATE_BLOG_SHOW(ResourceIds.notificationCreateBlogShow),
    NOTIFICATION_CREATE_BLOG_CLICK(ResourceIds.notificationCreateBlogClick),
    NOTIFICATION_CREATE_BLOG_DISMISS(ResourceIds.notificationCreateBlogDismiss),
    NOTIFICATION_GRACE_PERIOD_SHOW(ResourceIds.notificationGracePeriodShow),
    NOTIFICATION_GRACE_PERIOD_CLICK(ResourceIds.notificationGracePeriodClick),
    NOTIFICATION_GRACE_PERIOD_DISMISS(ResourceIds.notificationGracePeriodDismiss),
    NOTIFICATION_THIS_DEVICE_SHOW(ResourceIds.notificationThisDeviceShow),
    NOTIFICATION_THIS_DEVICE_CLICK(ResourceIds.notificationThisDeviceClick),
    NOTIFICATION_THIS_DEVICE_DISMISS(ResourceIds.notificationThisDeviceDismiss),
    NOTIFICATION_MY_CONNECTIONS_SHOW(ResourceIds.notificationMyConnectionsShow),
    NOTIFICATION_MY_CONNECTIONS_CLICK(ResourceIds.notificationMyConnectionsClick),
    NOTIFICATION_MY_CONNECTIONS_DISMISS(ResourceIds.notificationMyConnectionsDismiss),
    /**
     * The FREE_UP_STORAGE constants read their ids from the WelleZa fields of ResourceIds.
     * Constant names and field names differ, so trace an id by the field name.
     */
    NOTIFICATION_FREE_UP_STORAGE_SHOW(ResourceIds.notificationWelleZaShow),
    NOTIFICATION_FREE_UP_STORAGE_CLICK(ResourceIds.notificationWelleZaClick),
    NOTIFICATION_FREE_UP_STORAGE_DISMISS(ResourceIds.notificationWelleZaDismiss),
    /**
     * Highlight notifications come in six kinds: MULTIPLE, EVENT, EVENT_MOVIE, FLASHBACK,
     * FLASHBACK_MOVIE and UNKNOWN. Each has its own triple of ids, so a movie variant is never
     * counted with its plain counterpart.
     */
    NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_SHOW(ResourceIds.notificationNewHighlightMultipleShow),
    NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_CLICK(ResourceIds.notificationNewHighlightMultipleClick),
    NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_DISMISS(ResourceIds.notificationNewHighlightMultipleDismiss),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_SHOW(ResourceIds.notificationNewHighlightEventShow),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_CLICK(ResourceIds.notificationNewHighlightEventClick),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_DISMISS(ResourceIds.notificationNewHighlightEventDismiss),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_SHOW(ResourceIds.notificationNewHighlightEventMovieShow),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_CLICK(ResourceIds.notificationNewHighlightEventMovieClick),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_DISMISS(ResourceIds.notificationNewHighlightEventMovieDismiss),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_SHOW(ResourceIds.notificationNewHighlightFlashbackShow),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_CLICK(ResourceIds.notificationNewHighlightFlashbackClick),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_DISMISS(ResourceIds.notificationNewHighlightFlashbackDismiss),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_SHOW(ResourceIds.notificationNewHighlightFlashbackMovieShow),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_CLICK(ResourceIds.notificationNewHighlightFlashbackMovieClick),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_DISMISS(ResourceIds.notificationNewHighlightFlashbackMovieDismiss),
    NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_SHOW(ResourceIds.notificationNewHighlightUnknownShow),
    NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_CLICK(ResourceIds.notificationNewHighlightUnknownClick),
    NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_DISMISS(ResourceIds.notificationNewHighlightUnknownDismiss),
    NOTIFICATION_NEW_ITEMS_IN_LABEL_SHOW(ResourceIds.notificationNewItemsInLabelShow),
    NOTIFICATION_NEW_ITEMS_IN_LABEL_CLICK(ResourceIds.notificationNewItemsInLabelClick),
    NOTIFICATION_NEW_ITEMS_IN_LABEL_DISMISS(ResourceIds.notificationNewItemsInLabelDismiss),
    NOTIFICATION_NEW_USERS_IN_LABEL_SHOW(ResourceIds.notificationNewUsersInLabelShow),
    NOTIFICATION_NEW_USERS_IN_LABEL_CLICK(ResourceIds.notificationNewUsersInLabelClick),
    NOTIFICATION_NEW_USERS_IN_LABEL_DISMISS(ResourceIds.notificationNewUsersInLabelDismiss),
    NOTIFICATION_FACE_CONSENT_SHOW(ResourceIds.notificationFaceConsentShow),
    NOTIFICATION_FACE_CONSENT_CLICK(ResourceIds.notificationFaceConsentClick),
    NOTIFICATION_FACE_CONSENT_DISMISS(ResourceIds.notificationFaceConsentDismiss),
    NOTIFICATION_EMAIL_VALIDATION_SHOW(ResourceIds.notificationEmailValidationShow),
    NOTIFICATION_EMAIL_VALIDATION_CLICK(ResourceIds.notificationEmailValidationClick),
    NOTIFICATION_EMAIL_VALIDATION_DISMISS(ResourceIds.notificationEmailValidationDismiss),
    /**
     * The PIC_OF_THE_DAY notification constants read the AlveLin fields of ResourceIds, with the
     * same name gap as the PIC_OF_THE_DAY actions below.
     */
    NOTIFICATION_NEW_PIC_OF_THE_DAY_SHOW(ResourceIds.notificationNewAlveLinShow),
    NOTIFICATION_NEW_PIC_OF_THE_DAY_CLICK(ResourceIds.notificationNewAlveLinClick),
    NOTIFICATION_NEW_PIC_OF_THE_DAY_DISMISS(ResourceIds.notificationNewAlveLinDismiss),
    NOTIFICATION_TV_PANEL_SHOW(ResourceIds.notificationTvPanelShow),
    NOTIFICATION_TV_PANEL_CLICK(ResourceIds.notificationTvPanelClick),
    NOTIFICATION_TV_PANEL_DISMISS(ResourceIds.notificationTvPanelDismiss),
    NOTIFICATION_MARKETING_FRAMES_SHOW(ResourceIds.notificationMarketingFramesShow),
    NOTIFICATION_MARKETING_FRAMES_CLICK(ResourceIds.notificationMarketingFramesClick),
    NOTIFICATION_MARKETING_FRAMES_DISMISS(ResourceIds.notificationMarketingFramesDismiss),
    NOTIFICATION_PUZZLE_SHOW(ResourceIds.notificationPuzzleShow),
    NOTIFICATION_PUZZLE_CLICK(ResourceIds.notificationPuzzleClick),
    NOTIFICATION_PUZZLE_DISMISS(ResourceIds.notificationPuzzleDismiss),
    NOTIFICATION_COLLAGE_SHOW(ResourceIds.notificationCollageShow),
    NOTIFICATION_COLLAGE_CLICK(ResourceIds.notificationCollageClick),
    NOTIFICATION_COLLAGE_DISMISS(ResourceIds.notificationCollageDismiss),
    /**
     * This ends the notification block. The WAKEUP triple further down is also a notification, but
     * it sits outside the block.
     */
    NOTIFICATION_BACKUP_MISSING_PERMISSIONS_SHOW(ResourceIds.notificationBackupMissingPermissionsShow),
    NOTIFICATION_BACKUP_MISSING_PERMISSIONS_CLICK(ResourceIds.notificationBackupMissingPermissionsClick),
    NOTIFICATION_BACKUP_MISSING_PERMISSIONS_DISMISS(ResourceIds.notificationBackupMissingPermissionsDismiss),

    /**
     * Going back to the day, sharing, discarding and saving to the gallery each have their own id,
     * taken from the AlveLin fields.
     */
    PIC_OF_THE_DAY_BACK_TO_THE_DAY(ResourceIds.alveLinBackToTheDay),
    PIC_OF_THE_DAY_SHARE(ResourceIds.alveLinShare),
    PIC_OF_THE_DAY_DISCARD(ResourceIds.alveLinDiscard),
    PIC_OF_THE_DAY_SAVE_TO_GALLERY(ResourceIds.alveLinSaveToGallery),

    /**
     * CHECK and ERROR carry separate ids. The three constants after them split how an error was
     * surfaced: a system screen, a dialog with a more info option, and a click on that option.
     */
    AUTOIMPORT_STATUS_CHECK(ResourceIds.autoimportStatusCheck),
    AUTOIMPORT_STATUS_ERROR(ResourceIds.autoimportStatusError),

    AUTOIMPORT_STATUS_ERROR_SHOWING_SYSTEM_SCREEN(ResourceIds.autoimportStatusErrorShowingSystemScreen),
    AUTOIMPORT_STATUS_ERROR_SHOWING_DIALOG_WITH_MOREINFO_OPTION(ResourceIds.autoimportStatusErrorShowingDialogWithMoreinfoOption),
    AUTOIMPORT_STATUS_ERROR_SHOWING_DIALOG_WITH_MOREINFO_OPTION_CLICKINGIT(ResourceIds.autoimportStatusErrorShowingDialogWithMoreinfoOptionClickingit),

    /**
     * SCREEN_ALBUM_VIEW and SCREEN_GALLERY_VIEW take the same ids as ActivityName.AlbumScreen and
     * ActivityName.GalleryScreen, so an event and a screen name recorded for these views carry
     * equal Ints.
     */
    ACTIVATE_PROMOTED_SCREEN(ResourceIds.activatePromotedScreen),
    ONBOARDING_SCREEN(ResourceIds.onboardingScreen),
    SCREEN_HIGHLIGHT_VIEW(ResourceIds.screenHighlightView),
    SCREEN_ALBUM_VIEW(ResourceIds.albumScreen),
    SCREEN_GALLERY_VIEW(ResourceIds.galleryScreen),

    /**
     * Authentication has one start event and two completion events, one for login and one for
     * signup.
     */
    AUTHENTICATION_STARTED(ResourceIds.authenticationStarted),
    AUTHENTICATION_COMPLETED_LOGIN(ResourceIds.authenticationCompletedLogin),
    AUTHENTICATION_COMPLETED_SIGNUP(ResourceIds.authenticationCompletedSignup),

    SIGNUP_PHONE_AUTOFILL(ResourceIds.signupPhoneAutofill),

    /**
     * Home cards use OPEN, DISMISS, SHOW order, unlike the SHOW, CLICK, DISMISS order of
     * notifications. Code that maps one triple onto the other has to pair constants by name, not
     * by position.
     */
    CARD_TV_OPEN(ResourceIds.cardTvOpen),
    CARD_TV_DISMISS(ResourceIds.cardTvDismiss),
    CARD_TV_SHOW(ResourceIds.cardTvShow),

    CARD_FAMILY_OPEN(ResourceIds.cardFamilyOpen),
    CARD_FAMILY_DISMISS(ResourceIds.cardFamilyDismiss),
    CARD_FAMILY_SHOW(ResourceIds.cardFamilyShow),

    CARD_BLOG_OPEN(ResourceIds.cardBlogOpen),
    CARD_BLOG_DISMISS(ResourceIds.cardBlogDismiss),
    CARD_BLOG_SHOW(ResourceIds.cardBlogShow),

    CARD_FACE_OPEN(ResourceIds.cardFaceOpen),
    CARD_FACE_DISMISS(ResourceIds.cardFaceDismiss),
    CARD_FACE_SHOW(ResourceIds.cardFaceShow),

    /**
     * CARD_FREE_UP_STORAGE reads the WelleZa fields, with the same name gap as the free up storage
     * notifications.
     */
    CARD_FREE_UP_STORAGE_OPEN(ResourceIds.cardWelleZaOpen),
    CARD_FREE_UP_STORAGE_DISMISS(ResourceIds.cardWelleZaDismiss),
    CARD_FREE_UP_STORAGE_SHOW(ResourceIds.cardWelleZaShow),

    CARD_SECURE_STUFF_OPEN(ResourceIds.cardSecureStuffOpen),
    CARD_SECURE_STUFF_DISMISS(ResourceIds.cardSecureStuffDismiss),
    CARD_SECURE_STUFF_SHOW(ResourceIds.cardSecureStuffShow),

    CARD_XCLOUD_OPEN(ResourceIds.cardXcloudOpen),
    CARD_XCLOUD_DISMISS(ResourceIds.cardXcloudDismiss),
    CARD_XCLOUD_SHOW(ResourceIds.cardXcloudShow),

    CARD_MARKETING_FRAMES_OPEN(ResourceIds.cardMarketingFramesOpen),
    CARD_MARKETING_FRAMES_DISMISS(ResourceIds.cardMarketingFramesDismiss),
    CARD_MARKETING_FRAMES_SHOW(ResourceIds.cardMarketingFramesShow),

    EDIT_PICTURE_OPEN_FRAME(ResourceIds.editPictureOpenFrame),
    EDIT_PICTURE_OPEN_STICKER(ResourceIds.editPictureOpenSticker),

    /**
     * Puzzle events include their own card constants, listed as SHOW, OPEN, DISMISS, a third order
     * again, with ids separate from the CARD_ groups above.
     */
    PUZZLE_OPENED(ResourceIds.puzzleOpened),
    PUZZLE_EXIT(ResourceIds.puzzleExit),
    PUZZLE_COMPLETED(ResourceIds.puzzleCompleted),
    PUZZLE_SHARED(ResourceIds.puzzleShared),
    PUZZLE_ONE_MORE(ResourceIds.puzzleOneMore),
    PUZZLE_CARD_SHOW(ResourceIds.puzzleCardShow),
    PUZZLE_CARD_OPEN(ResourceIds.puzzleCardOpen),
    PUZZLE_CARD_DISMISS(ResourceIds.puzzleCardDismiss),

    /**
     * Update STARTED, COMPLETED and FAILED carry separate ids. The UPGRADE constants below split
     * upgrades by entry point, side menu or profile page.
     */
    SUBSCRIPTION_UPDATE_STARTED(ResourceIds.subscriptionUpdateStarted),
    SUBSCRIPTION_UPDATE_COMPLETED(ResourceIds.subscriptionUpdateCompleted),
    SUBSCRIPTION_UPDATE_FAILED(ResourceIds.subscriptionUpdateFailed),

    SUBSCRIPTION_UPGRADE_SIDEMENU(ResourceIds.subscriptionUpgradeSidemenu),
    SUBSCRIPTION_UPGRADE_PROFILE_PAGE(ResourceIds.subscriptionUpgradeProfilePage),

    MARKETING_FRAMES_CAROUSEL_SCREEN(ResourceIds.marketingFramesCarouselScreen),
    MARKETING_FRAMES_EXIT(ResourceIds.marketingFramesExit),
    MARKETING_FRAMES_MAIN_ACTION(ResourceIds.marketingFramesMainAction),

    /**
     * SCREEN, STANDARD, CUSTOM and EXIT each carry their own id, so each choice and leaving
     * without one are counted apart.
     */
    SELECT_DEVICE_BACKUP_SCREEN(ResourceIds.selectDeviceBackupScreen),
    SELECT_DEVICE_BACKUP_STANDARD(ResourceIds.selectDeviceBackupStandard),
    SELECT_DEVICE_BACKUP_CUSTOM(ResourceIds.selectDeviceBackupCustom),
    SELECT_DEVICE_BACKUP_EXIT(ResourceIds.selectDeviceBackupExit),

    MANUAL_BACKUP_SCREEN(ResourceIds.manualBackupScreen),
    SELECTIVE_UPLOAD_SCREEN(ResourceIds.selectiveUploadScreen),

    /**
     * The backup mode card has only OPEN and SHOW, with no DISMISS constant, unlike the other card
     * groups.
     */
    CARD_BACKUP_MODE_SELECTION_OPEN(ResourceIds.cardBackupModeSelectionOpen),
    CARD_BACKUP_MODE_SELECTION_SHOW(ResourceIds.cardBackupModeSelectionShow),

    /**
     * Create collage and create movie each come in a FAB and an overflow variant, so the entry
     * point is part of the event itself.
     */
    MENU_ITEM_GALLERY_CREATE_COLLAGE_FROM_FAB(ResourceIds.menuItemGalleryCreateCollageFromFab),
    MENU_ITEM_GALLERY_CREATE_COLLAGE_FROM_OVERFLOW(ResourceIds.menuItemGalleryCreateCollageFromOverflow),

    MENU_ITEM_GALLERY_CREATE_MOVIE_FROM_FAB(ResourceIds.menuItemGalleryCreateMovieFromFab),
    MENU_ITEM_GALLERY_CREATE_MOVIE_FROM_OVERFLOW(ResourceIds.menuItemGalleryCreateMovieFromOverflow),

    /**
     * The WAKEUP triple reuses the collage notification ids. By resId alone these events and
     * NOTIFICATION_COLLAGE_SHOW, CLICK and DISMISS give the same Int, and only the enum constant
     * tells them apart.
     */
    NOTIFICATION_WAKEUP_SHOW(ResourceIds.notificationCollageShow),
    NOTIFICATION_WAKEUP_CLICK(ResourceIds.notificationCollageClick),
    NOTIFICATION_WAKEUP_DISMISS(ResourceIds.notificationCollageDismiss),

    /**
     * Creating a folder and adding items to one are separate events. Opening a folder item is
     * FOLDERS_ITEM_OPEN above.
     */
    FOLDERS_CREATE(ResourceIds.foldersCreate),
    FOLDERS_ADD_ITEMS(ResourceIds.foldersAddItems),

    /**
     * The shared links and subscription screen events have ids distinct from every ActivityName
     * constant, including SharedScreen.
     */
    SHARED_LINKS_SCREEN(ResourceIds.sharedLinksScreen),

    SUBSCRIPTION_SCREEN(ResourceIds.subscriptionScreen)

}
