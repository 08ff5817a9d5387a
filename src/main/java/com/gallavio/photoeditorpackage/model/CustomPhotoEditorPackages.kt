package com.gallavio.photoeditorpackage.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Data model class to handle the json entry containing all the custom packages.
 */
class CustomPhotoEditorPackages(@SerializedName("packages") val packages: List<CustomPhotoEditorPackage>?) : Serializable
