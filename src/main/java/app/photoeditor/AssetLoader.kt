/*
 * Declares preloading a package set's assets and resolving URI strings to files.
 */
package app.photoeditor

import com.gallavio.photoeditorpackage.model.CustomPhotoEditorPackages

import java.io.File

interface AssetLoader {
    fun preloadAssets(packages: CustomPhotoEditorPackages)
    fun loadFile(uri: String): File
}
