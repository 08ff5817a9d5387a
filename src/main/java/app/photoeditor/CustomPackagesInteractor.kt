/*
 * Joins the package repository with the asset loader. Reading returns the stored packages.
 * Refreshing fetches remote packages, preloads their assets and then emits them.
 */
package app.photoeditor

import com.gallavio.photoeditorpackage.model.CustomPhotoEditorPackages

import io.reactivex.Maybe

import java.io.File

class CustomPackagesInteractor(
    private val repository: PhotoEditorPackageRepository,
    private val assetLoader: AssetLoader
) {
    fun getFile(uriString: String): File {
        return assetLoader.loadFile(uriString)
    }

    fun getStoredPackages(): Maybe<CustomPhotoEditorPackages> {
        return repository.getCustomPackages()
    }

    fun refreshPackages(): Maybe<CustomPhotoEditorPackages> {
        // Preloading runs only when a package set is emitted, and an empty completion skips it.
        return repository.updateFromRemote().doOnSuccess {
            customPackages -> assetLoader.preloadAssets(customPackages)
        }
    }
}
