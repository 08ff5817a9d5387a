/*
 * Maps each tracked screen or activity to an Int taken from ResourceIds, so callers pass a typed
 * constant and read its resId. Each constant carries exactly one id, and no two constants in this
 * enum share an id.
 */
package com.gallavio.analytics.constants

import app.analytics.ResourceIds

/**
 * Declaration order sets each constant's ordinal and the order of values(), so anything that
 * stores ordinals depends on this order staying as it is.
 */
enum class ActivityName(val resId: Int) {
    OpenItemScreen(ResourceIds.openItemScreen),
    SharedScreen(ResourceIds.sharedScreen),
    ReceiveShare(ResourceIds.receiveShare),
    SearchScreen(ResourceIds.searchScreen),
    SearchResultScreen(ResourceIds.searchResultScreen),
    SignUpScreen(ResourceIds.signUpScreen),
    SignUpSmsScreen(ResourceIds.signUpSmsScreen),
    SaveToScreen(ResourceIds.saveToScreen),
    ThisDeviceScreen(ResourceIds.thisDeviceScreen),
    ExpandPhoneActivity(ResourceIds.expandPhoneActivity),
    ResetActivity(ResourceIds.resetActivity),
    PickItemsFromSource(ResourceIds.pickItemsFromSource),
    OpenCollectionScreen(ResourceIds.openCollectionScreen),
    IntroduceYourselfEditProfileActivity(ResourceIds.introduceYourselfEditProfileActivity),
    EditPictureScreen(ResourceIds.editPictureScreen),
    /**
     * WelleZaCalculatingScreen and POTDPreviewScreen keep their names as written, and resId is
     * what callers read, so renaming a constant changes name() and valueOf() lookups but not the
     * recorded Int.
     */
    WelleZaCalculatingScreen(ResourceIds.welleZaCalculatingScreen),
    FoldersScreen(ResourceIds.foldersScreen),
    POTDPreviewScreen(ResourceIds.potdPreviewScreen),
    AlbumScreen(ResourceIds.albumScreen),
    GalleryScreen(ResourceIds.galleryScreen)
}
