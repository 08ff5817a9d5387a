/*
 * Implements FolderApi by building a request model, usually wrapping it in BaseApiWrapper, and
 * calling a FolderSapi that is kept in FolderServiceHolder. The reply then goes through stateless
 * Function objects inside Single.map. Most chains first pass through throwIfSAPIError or
 * throwIfSapiError, or through a check that throws SAPIException when the response's error field
 * is set. After that, an extractor picks out the result. Because the mappers run inside map,
 * anything they throw reaches the subscriber as onError rather than as a value. getRootFolder and
 * listFolder go straight to extraction.
 */
package app.folder

import app.http.ServiceFactory
import app.network.throwIfSapiError
import app.network.throwIfSAPIError
import com.gallavio.folder.model.AddToFolderRequest
import com.gallavio.folder.model.CreateFolderRequest
import com.gallavio.folder.model.CreateFolderResponse
import com.gallavio.folder.model.CreateLinkToFolderRequest
import com.gallavio.folder.model.CreateLinkToFolderRequestBackCompat
import com.gallavio.folder.model.CreateLinkToFolderResponse
import com.gallavio.folder.model.DeleteFolderRequest
import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.folder.model.Folder
import com.gallavio.folder.model.FolderDeleteLinksRequest
import com.gallavio.folder.model.FolderDeleteLinksResponse
import com.gallavio.folder.model.FolderGetLinksRequest
import com.gallavio.folder.model.FolderGetLinksResponse
import com.gallavio.folder.model.FolderLink
import com.gallavio.folder.model.FolderWrapper
import com.gallavio.folder.model.GetFoldersRequest
import com.gallavio.folder.model.RemoveFromFolderRequest
import com.gallavio.folder.model.RenameFolderRequest
import com.gallavio.folder.model.RenameFolderResponse
import com.gallavio.folder.sapi.FolderSapi
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Function
import okhttp3.ResponseBody

/**
 * Has no fields of its own. Every method reads FolderServiceHolder.folderService when it is
 * called, so all instances use whichever service was set last.
 */
class FolderApiImpl(
        authenticatedRestProvider: ServiceFactory
) : FolderApi {
    /**
     * Runs on each construction and overwrites the shared holder. Because the property is
     * lateinit, reading it before any instance exists throws UninitializedPropertyAccessException.
     */
    init {
        FolderServiceHolder.folderService = authenticatedRestProvider.createService(FolderSapi::class.java)
    }

    /**
     * Arguments go into FolderGetLinksRequest in the order ids, limit, cursor. GetLinksUnwrap must
     * run before LinkListExtractor so that the reply passes throwIfSAPIError before its data is
     * read.
     */
    override fun getLinks(folderIds: List<Long>, limit: Int, cursor: String?): Single<List<FolderLink>> {
        return FolderServiceHolder.folderService.getLinks(BaseApiWrapper(FolderGetLinksRequest(folderIds, limit, cursor)))
                .map(GetLinksUnwrap)
                .map(LinkListExtractor)
    }

    override fun getRootFolder(): Single<List<Folder>> {
        // No error-check step here, unlike getFolders: the wrapper goes straight to extraction,
        // so an error response is not turned into a SAPIException.
        return FolderServiceHolder.folderService.getRootFolder()
                .map(RootFolderListExtractor)
    }

    /**
     * Sends only the folder id, so the other CreateLinkToFolderRequest fields keep their defaults.
     * It uses the same saveLink endpoint as shareLinkWithPermissions and also returns data.url.
     */
    override fun createLinkToFolder(folderId: Long): Single<String> {
        return FolderServiceHolder.folderService.saveLink(BaseApiWrapper(CreateLinkToFolderRequest(folderid = folderId)))
                .map(CreateLinkUnwrap)
                .map(CreateLinkUrlExtractor)
    }

    /**
     * The service replies with a raw ResponseBody, which passes through throwIfSapiError, the
     * variant that takes a body. ignoreElement then drops the body, so callers see only completion
     * or an error.
     */
    override fun addToFolder(items: List<Long>, folderId: Long): Completable {
        return FolderServiceHolder.folderService.addToFolder(BaseApiWrapper(AddToFolderRequest(items, folderId), null))
                .map(AddToFolderMapper)
                .ignoreElement()
    }

    /**
     * The id goes to the service unwrapped. A non-null error in the response becomes a
     * SAPIException; otherwise the response is returned unchanged.
     */
    override fun deleteFolder(folderId: Long): Single<DeleteFolderResponse> {
        return FolderServiceHolder.folderService.deleteFolder(folderId)
                .map(DeleteFolderErrorCheck)
    }

    /**
     * Differs from createLinkToFolder in its endpoint (createLink rather than saveLink) and its
     * request type. The result is still data.url.
     */
    override fun createLinkBackCompat(folderId: Long): Single<String> {
        return FolderServiceHolder.folderService.createLink(BaseApiWrapper(CreateLinkToFolderRequestBackCompat(folderid = folderId)))
                .map(BackCompatLinkUnwrap)
                .map(BackCompatLinkUrlExtractor)
    }

    /**
     * Takes a list where deleteFolder takes one id. The ids travel in a wrapped
     * DeleteFolderRequest, and the same error-field check applies.
     */
    override fun deleteFolders(folderIds: List<Long>): Single<DeleteFolderResponse> {
        return FolderServiceHolder.folderService.deleteFolders(BaseApiWrapper(DeleteFolderRequest(folderIds), null))
                .map(DeleteFoldersErrorCheck)
    }

    /**
     * Mirrors addToFolder. RemoveFromFolderRequest receives the item ids first and then the folder
     * id.
     */
    override fun removeFromFolder(items: List<Long>, folderId: Long): Completable {
        return FolderServiceHolder.folderService.removeFromFolder(BaseApiWrapper(RemoveFromFolderRequest(items, folderId), null))
                .map(RemoveFromFolderMapper)
                .ignoreElement()
    }

    override fun renameFolder(folderId: Long, name: String): Single<RenameFolderResponse> {
        return FolderServiceHolder.folderService.renameFolder(BaseApiWrapper(RenameFolderRequest(folderId, name), null))
                .map(RenameFolderErrorCheck)
    }

    /**
     * Nulls are placed into the request as they are. expiration fills expires and allowDownload
     * fills allowchanges. The result is data.url, as in createLinkToFolder.
     */
    override fun shareLinkWithPermissions(folderId: Long, password: String?, expiration: Long?, allowDownload: Boolean?): Single<String> {
        return FolderServiceHolder.folderService.saveLink(BaseApiWrapper(CreateLinkToFolderRequest(folderid = folderId, password = password,
                expires = expiration, allowchanges = allowDownload)))
                .map(ShareLinkUnwrap)
                .map(ShareLinkUrlExtractor)
    }

    /**
     * FolderWrapperUnwrap must stay before FolderListExtractor. Swapping them would read
     * data.folders before the wrapper has passed throwIfSAPIError.
     */
    override fun getFolders(folderIds: List<Long>): Single<List<Folder>> {
        return FolderServiceHolder.folderService.getFolders(BaseApiWrapper(GetFoldersRequest(folderIds)))
                .map(FolderWrapperUnwrap)
                .map(FolderListExtractor)
    }

    /**
     * The interface's parentId arrives here as folderId and becomes the second CreateFolderRequest
     * argument, after the name.
     */
    override fun createFolder(name: String, folderId: Long): Single<CreateFolderResponse> {
        return FolderServiceHolder.folderService.createFolder(BaseApiWrapper(CreateFolderRequest(name, folderId), null))
                .map(CreateFolderErrorCheck)
    }

    /**
     * The wrapper that comes back from throwIfSAPIError is discarded by ignoreElement. Only
     * success or the error reaches the caller.
     */
    override fun deleteLinks(folderIds: List<Long>): Completable {
        return FolderServiceHolder.folderService.deleteLinks(BaseApiWrapper(FolderDeleteLinksRequest(folderIds)))
                .map(DeleteLinksUnwrap)
                .ignoreElement()
    }

    override fun listFolder(folderId: Long): Single<List<Folder>> {
        // Like getRootFolder, there is no throwIfSAPIError step before the folders are read.
        return FolderServiceHolder.folderService.listFolder(folderId)
                .map(ListFolderExtractor)
    }

    /**
     * Returns whatever throwIfSapiError yields for the body. The result is then dropped by
     * ignoreElement in addToFolder.
     */
    private object AddToFolderMapper : Function<ResponseBody, ResponseBody> {
        override fun apply(it: ResponseBody): ResponseBody {
            return it.throwIfSapiError()
        }
    }


    /**
     * Throwing inside apply turns the Single into onError carrying the server's code and message.
     * When error is null, the same object passes on.
     */
    private object CreateFolderErrorCheck : Function<CreateFolderResponse, CreateFolderResponse> {
        override fun apply(it: CreateFolderResponse): CreateFolderResponse {
            if (it.error != null) throw SAPIException(it.error.code, it.error.message)
            return it
        }
    }

    /**
     * Hands the wrapper from throwIfSAPIError on unchanged in type, so BackCompatLinkUrlExtractor
     * receives it next.
     */
    private object BackCompatLinkUnwrap : Function<BaseApiWrapper<CreateLinkToFolderResponse>, BaseApiWrapper<CreateLinkToFolderResponse>> {
        override fun apply(it: BaseApiWrapper<CreateLinkToFolderResponse>): BaseApiWrapper<CreateLinkToFolderResponse> {
            return it.throwIfSAPIError()
        }
    }


    /**
     * Reads data.url with no fallback of its own. It runs only after BackCompatLinkUnwrap in
     * createLinkBackCompat.
     */
    private object BackCompatLinkUrlExtractor : Function<BaseApiWrapper<CreateLinkToFolderResponse>, String> {
        override fun apply(it: BaseApiWrapper<CreateLinkToFolderResponse>): String {
            return it.data.url
        }
    }

    /**
     * Same rule as CreateFolderErrorCheck, used by deleteFolder.
     */
    private object DeleteFolderErrorCheck : Function<DeleteFolderResponse, DeleteFolderResponse> {
        override fun apply(it: DeleteFolderResponse): DeleteFolderResponse {
            if (it.error != null) throw SAPIException(it.error.code, it.error.message)
            return it
        }
    }

    /**
     * Same rule again, used by deleteFolders.
     */
    private object DeleteFoldersErrorCheck : Function<DeleteFolderResponse, DeleteFolderResponse> {
        override fun apply(it: DeleteFolderResponse): DeleteFolderResponse {
            if (it.error != null) throw SAPIException(it.error.code, it.error.message)
            return it
        }
    }

    /**
     * Its output is discarded by ignoreElement, so only an exception from throwIfSAPIError has an
     * effect.
     */
    private object DeleteLinksUnwrap : Function<BaseApiWrapper<FolderDeleteLinksResponse>, BaseApiWrapper<FolderDeleteLinksResponse>> {
        override fun apply(it: BaseApiWrapper<FolderDeleteLinksResponse>): BaseApiWrapper<FolderDeleteLinksResponse> {
            return it.throwIfSAPIError()

        }
    }

    private object FolderWrapperUnwrap : Function<BaseApiWrapper<FolderWrapper>, BaseApiWrapper<FolderWrapper>> {
        override fun apply(it: BaseApiWrapper<FolderWrapper>): BaseApiWrapper<FolderWrapper> {
            return it.throwIfSAPIError()

        }
    }
    /**
     * Returns data.folders from the wrapper. An empty list reaches getFolders callers as an empty
     * result.
     */
    private object FolderListExtractor : Function<BaseApiWrapper<FolderWrapper>, List<Folder>> {
        override fun apply(it: BaseApiWrapper<FolderWrapper>): List<Folder> {
            return it.data.folders
        }
    }

    private object GetLinksUnwrap : Function<BaseApiWrapper<FolderGetLinksResponse>, BaseApiWrapper<FolderGetLinksResponse>> {
        override fun apply(it: BaseApiWrapper<FolderGetLinksResponse>): BaseApiWrapper<FolderGetLinksResponse> {
            return it.throwIfSAPIError()
        }
    }

    /**
     * createCursorList on the reply data builds the List<FolderLink> returned by getLinks.
     */
    private object LinkListExtractor : Function<BaseApiWrapper<FolderGetLinksResponse>, List<FolderLink>> {
        override fun apply(it: BaseApiWrapper<FolderGetLinksResponse>): List<FolderLink> {
            return it.data.createCursorList()
        }
    }

    /**
     * Same body as FolderListExtractor, but it receives the wrapper straight from the service,
     * with no prior check.
     */
    private object RootFolderListExtractor : Function<BaseApiWrapper<FolderWrapper>, List<Folder>> {
        override fun apply(it: BaseApiWrapper<FolderWrapper>): List<Folder> {
            return it.data.folders
        }
    }

    /**
     * Identical to RootFolderListExtractor, used by listFolder.
     */
    private object ListFolderExtractor : Function<BaseApiWrapper<FolderWrapper>, List<Folder>> {
        override fun apply(it: BaseApiWrapper<FolderWrapper>): List<Folder> {
            return it.data.folders
        }
    }

    /**
     * Same as AddToFolderMapper, used by removeFromFolder.
     */
    private object RemoveFromFolderMapper : Function<ResponseBody, ResponseBody> {
        override fun apply(it: ResponseBody): ResponseBody {
            return it.throwIfSapiError()
        }
    }

    /**
     * Same error-field rule as CreateFolderErrorCheck, used by renameFolder.
     */
    private object RenameFolderErrorCheck : Function<RenameFolderResponse, RenameFolderResponse> {
        override fun apply(it: RenameFolderResponse): RenameFolderResponse {
            if (it.error != null) throw SAPIException(it.error.code, it.error.message)
            return it
        }
    }

    private object CreateLinkUnwrap : Function<BaseApiWrapper<CreateLinkToFolderResponse>, BaseApiWrapper<CreateLinkToFolderResponse>> {
        override fun apply(it: BaseApiWrapper<CreateLinkToFolderResponse>): BaseApiWrapper<CreateLinkToFolderResponse> {
            return it.throwIfSAPIError()
        }
    }

    /**
     * Same extraction as BackCompatLinkUrlExtractor, applied to the saveLink reply.
     */
    private object CreateLinkUrlExtractor : Function<BaseApiWrapper<CreateLinkToFolderResponse>, String> {
        override fun apply(it: BaseApiWrapper<CreateLinkToFolderResponse>): String {
            return it.data.url
        }
    }

    private object ShareLinkUnwrap : Function<BaseApiWrapper<CreateLinkToFolderResponse>, BaseApiWrapper<CreateLinkToFolderResponse>> {
        override fun apply(it: BaseApiWrapper<CreateLinkToFolderResponse>): BaseApiWrapper<CreateLinkToFolderResponse> {
            return it.throwIfSAPIError()
        }
    }

    /**
     * Identical to CreateLinkUrlExtractor, used by shareLinkWithPermissions after ShareLinkUnwrap.
     */
    private object ShareLinkUrlExtractor : Function<BaseApiWrapper<CreateLinkToFolderResponse>, String> {
        override fun apply(it: BaseApiWrapper<CreateLinkToFolderResponse>): String {
            return it.data.url
        }
    }
}
