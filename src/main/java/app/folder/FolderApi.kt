/*
 * Declares the folder operations with RxJava return types. Link creation returns a single string,
 * link listing returns a list of FolderLink, and folder calls return response models or folder
 * lists. Adding or removing items and deleting links finish as a Completable that carries no
 * value.
 */
package app.folder

import com.gallavio.folder.model.CreateFolderResponse
import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.folder.model.Folder
import com.gallavio.folder.model.FolderLink
import com.gallavio.folder.model.RenameFolderResponse
import io.reactivex.Completable
import io.reactivex.Single

interface FolderApi {
    // Link Zone
    fun createLinkToFolder(folderId: Long): Single<String>
    fun shareLinkWithPermissions(folderId: Long, password: String? = null, expiration: Long? = null, allowDownload: Boolean? = null): Single<String>
    fun createLinkBackCompat(folderId: Long): Single<String>
    /**
     * These defaults also apply to calls made through FolderApiImpl, because a Kotlin override
     * takes the base declaration's defaults. getLinks() sends an empty id list, a limit of 100 and
     * a null cursor.
     */
    fun getLinks(folderIds: List<Long> = listOf(), limit: Int = 100, cursor: String? = null): Single<List<FolderLink>>
    fun deleteLinks(folderIds: List<Long>): Completable

    // Folder Zone
    fun deleteFolder(folderId: Long): Single<DeleteFolderResponse>
    fun deleteFolders(folderIds: List<Long>): Single<DeleteFolderResponse>
    fun getRootFolder(): Single<List<Folder>>
    fun listFolder(id: Long): Single<List<Folder>>
    fun renameFolder(id: Long, name: String): Single<RenameFolderResponse>
    fun getFolders(folderIds: List<Long>): Single<List<Folder>>
    fun createFolder(name: String, parentId: Long): Single<CreateFolderResponse>

    // Item to Folder Level Zone
    fun addToFolder(items: List<Long>, folderId: Long): Completable
    fun removeFromFolder(items: List<Long>, folderId: Long): Completable

}
