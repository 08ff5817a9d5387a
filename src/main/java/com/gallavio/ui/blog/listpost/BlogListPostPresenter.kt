/*
 * Drives the blog post list screen as a small state machine over BlogManager. Each intent becomes
 * one action in intentToAction, and execute turns that action into an Observable of results from
 * BlogManager. reduce folds each result into an immutable BlogListViewState, and toEvent picks out
 * the results that also yield a one-off effect. The view state is only replaced through data-class
 * copy, so each reduce branch starts from the current state and changes just the fields its result
 * carries. Author names and picture fall back to the values held by configuration whenever a
 * result lacks a complete author profile.
 */
package com.gallavio.ui.blog.listpost

import app.blog.BlogManager
import app.blog2.BlogContext
import app.mvi.MviViewModel
import com.gallavio.blog.model.Blog
import com.gallavio.blog.model.BlogAuthorProfile
import com.gallavio.blog.model.BlogPost
import com.gallavio.client.configuration.Configuration
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * [BlogListPostPresenter] is in charge to allow to the UI to interact with the
 * [BlogManager]
 * @param blogDomain where the logic of blog domain is located that is needed to
 * edit information about the user blog, edit information about the user blog post
 * or perform predefined operations/actions on the BlogManager.
 * @param configuration where get the user data.
 */
class BlogListPostPresenter(
    private val blogDomain: BlogManager,
    private val configuration: Configuration
) : MviViewModel<
    BlogListPostPresenter.BlogListIntent,
    BlogListPostPresenter.BlogListViewState,
    BlogListPostPresenter.BlogListAction,
    BlogListPostPresenter.BlogListResult,
    BlogListPostPresenter.BlogListEffect>() {

    /**
     * Inputs from the UI. Each one is mapped to exactly one action of the matching kind, so a new
     * intent needs a new branch in the exhaustive when of intentToAction.
     */
    sealed class BlogListIntent {
        object LoadAllBlogInfoIntent : BlogListIntent()

        object ShareBlogIntent : BlogListIntent()

        /**
         * Carries the paging cursor, which is passed unchanged through LoadMorePosts to
         * getBlogPostsBy.
         */
        data class LoadMorePostsIntent(
            val cursor: String
        ) : BlogListIntent()

        object RefreshPostsListIntent : BlogListIntent()

        data class SaveBlogInfoIntent(
            val blogToSave: Blog
        ) : BlogListIntent()
    }

    /**
     * Work to perform, one per intent. execute dispatches on these with an exhaustive when, so
     * each subtype must map to a loader.
     */
    sealed class BlogListAction {
        object LoadAllBlogInfoAction : BlogListAction()

        object ShareBlogAction : BlogListAction()

        data class LoadMorePosts(
            val cursor: String
        ) : BlogListAction()

        object RefreshPostsListAction : BlogListAction()

        data class SaveBlog(
            val blogToSave: Blog
        ) : BlogListAction()
    }

    /**
     * One-off signals for the view. They are produced only by toEvent and are not stored in the
     * view state.
     */
    sealed class BlogListEffect {
        object HideShareEffect : BlogListEffect()

        data class ShowBlogShare(
            val link: String
        ) : BlogListEffect()
    }

    /**
     * Outcomes of executed actions. reduce handles each of them, and only ShareDoneResult and
     * BlogShared also produce an effect.
     */
    sealed class BlogListResult {
        data class Error(val error: Throwable) : BlogListResult()

        object LoadingResult : BlogListResult()

        object IdleResult : BlogListResult()

        /**
         * Both the list and the cursor replace whatever the state held, and a null cursor is
         * copied into the state as it is.
         */
        data class BlogInfoLoaded(
            val blog: Blog,
            val posts: List<BlogPost>,
            val cursor: String?,
            val blogAuthorProfile: BlogAuthorProfile?
        ) : BlogListResult()

        data class MorePostsLoaded(
            val posts: List<BlogPost>,
            val cursor: String?
        ) : BlogListResult()

        data class PostListRefreshed(
            val posts: List<BlogPost>,
            val cursor: String?
        ) : BlogListResult()

        data class BlogShared(val blogUrl: String) : BlogListResult()

        data class BlogSaved(val savedBlog: Blog) : BlogListResult()

        object ShareDoneResult : BlogListResult()
    }

    /**
     * Immutable screen state, replaced by a copy for each result. Because authorPicture is an
     * array, data-class equality compares it by reference, so states built from separate
     * toTypedArray copies are unequal even when the bytes match.
     */
    data class BlogListViewState(
        val isLoading: Boolean,
        val posts: List<BlogPost>,
        val cover: Long? = null,
        val tagLine: String? = null,
        val name: String?,
        val blogUrl: String,
        val isPublic: Boolean,
        val clientDescriptionLimit: Int,
        val blogPostListCursor: String?,
        val isSaveBlogDone: Boolean,
        val isSaveBlogInProgress: Boolean,
        val authorFirstName: String? = null,
        val authorLastName: String? = null,
        val authorPictureUrl: String? = null,
        val authorPicture: Array<Byte>,
        @get:JvmName("doesBlogExist") val doesBlogExists: Boolean
    ) {

        /**
         * Applied for Error results. It clears only the loading flag and keeps the posts, blog
         * fields and cursor from before the failure.
         */
        fun reset() = copy(isLoading = false)

        /**
         * Applied for LoadingResult. It sets the loading flag to true and leaves every other field
         * as it is.
         */
        fun resetLoading() = copy(isLoading = true)

        /**
         * The first state shows loading with no posts, an empty name and URL, no cursor, and no
         * blog known to exist. The author text fields stay null until a result fills them.
         */
        companion object {
            /**
             * Creates an initial state for the [BlogListViewState]
             */
            fun initialState(): BlogListViewState =
                BlogListViewState(
                    isLoading = true,
                    posts = listOf(),
                    name = String(),
                    blogUrl = String(),
                    isPublic = false,
                    clientDescriptionLimit = 2000,
                    blogPostListCursor = null,
                    isSaveBlogDone = false,
                    isSaveBlogInProgress = false,
                    authorPicture = arrayOf(),
                    doesBlogExists = false
                )
        }
    }

    /**
     * Convenient function to get the feedback of latest post of the user.
     */
    private fun refreshPosts(): Observable<BlogListResult> {
        // Fetches the first page again. reduce replaces the list with this page rather than
        // appending to it, unlike the result from loadMorePosts.
        return blogDomain
            .getBlogPosts()
            .map {
                BlogListResult.PostListRefreshed(
                    posts = it.blogPosts,
                    cursor = it.cursor
                )
            }
    }

    /**
     * Convenient function to save the blog information.
     */
    private fun saveBlog(blog: Blog): Observable<BlogListResult> {
        // Emits the blog as returned by updateBlogAsync, so reduce copies the returned blog's
        // fields into the state.
        return blogDomain
            .updateBlogAsync(blog)
            .map {
                BlogListResult.BlogSaved(savedBlog = it)
            }
    }

    /**
     * Convenient function to share the url of the user's blog
     */
    private fun shareBlog(): Observable<BlogListResult> {
        // The URL is used twice: reduce stores it as blogUrl and marks the blog public, and
        // toEvent turns the same result into ShowBlogShare.
        return blogDomain
            .getBlogUrlAsync()
            .map {
                BlogListResult.BlogShared(blogUrl = it)
            }
    }

    /**
     * Check is the author profile contains any field not filled
     */
    private fun isAuthorProfileIncomplete(profile: BlogAuthorProfile?): Boolean {
        // True if the profile is missing or any of first name, last name or picture URL is null.
        // For example, a profile with both names but no picture URL counts as incomplete, so
        // reduce uses the configuration values instead.
        return (profile == null ||
            profile.firstName == null ||
            profile.lastName == null ||
            profile.pictureUrl == null)
    }

    /**
     * Convenient function to load more posts for the user.
     */
    private fun loadMorePosts(cursor: String): Observable<BlogListResult> {
        // Requests the page after the given cursor. reduce appends these posts and replaces the
        // stored cursor, so a null cursor in the reply is stored as null.
        return blogDomain
            .getBlogPostsBy(cursor)
            .map {
                BlogListResult.MorePostsLoaded(
                    posts = it.blogPosts,
                    cursor = it.cursor
                )
            }
    }

    /**
     * Convenient function to get all the formation from user's blog
     */
    private fun loadAllBlogInfo(): Observable<BlogListResult> {
        // Subscription runs on the IO scheduler. startWith prepends LoadingResult, so the reducer
        // shows loading before the snapshot result arrives. If observeBlogState yields nothing,
        // defaultIfEmpty substitutes EMPTY so that one result still follows.
        return blogDomain
            .observeBlogState()
            .defaultIfEmpty(BlogContext.EMPTY)
            .toObservable()
            .map {
                // Only the substituted EMPTY context takes this branch. The resulting IdleResult
                // stops loading and sets doesBlogExists to false.
                if (it == BlogContext.EMPTY) {
                    BlogListResult.IdleResult
                } else {
                    // A non-empty context is read with !!, so it is expected to hold a blog and a
                    // post list. The author profile and the cursor may be null.
                    BlogListResult.BlogInfoLoaded(
                        blog = it.blog!!,
                        blogAuthorProfile = it.authorProfile,
                        posts = it.postCursorList?.blogPosts!!,
                        cursor = it.postCursorList?.cursor
                    )
                }
            }
            .subscribeOn(Schedulers.io())
            .startWith(BlogListResult.LoadingResult)
    }

    /**
     * Get a [BlogListIntent] and convert to a [BlogListAction] representation
     * that will trigger some kind of process
     */
    override fun intentToAction(
        intent: BlogListIntent,
        currentViewState: BlogListViewState
    ): Observable<BlogListAction> {
        // The current view state is not consulted here. Each intent becomes a single-item
        // Observable of its matching action.
        return when (intent) {
            is BlogListIntent.ShareBlogIntent -> {
                Observable.just(BlogListAction.ShareBlogAction)
            }
            is BlogListIntent.LoadMorePostsIntent -> {
                Observable.just(BlogListAction.LoadMorePosts(intent.cursor))
            }
            is BlogListIntent.RefreshPostsListIntent -> {
                Observable.just(BlogListAction.RefreshPostsListAction)
            }
            is BlogListIntent.SaveBlogInfoIntent -> {
                Observable.just(BlogListAction.SaveBlog(intent.blogToSave))
            }
            is BlogListIntent.LoadAllBlogInfoIntent -> {
                Observable.just(BlogListAction.LoadAllBlogInfoAction)
            }
        }
    }

    /**
     * Execute a [BlogListAction], which triggers some process that interacts with
     * BlogManager
     */
    override fun execute(action: BlogListAction): Observable<BlogListResult> {
        // Maps each action to its loader. Each loader maps BlogManager's reply to a single kind of
        // result, and only loadAllBlogInfo emits LoadingResult first.
        return when (action) {
            is BlogListAction.LoadAllBlogInfoAction -> {
                loadAllBlogInfo()
            }
            is BlogListAction.ShareBlogAction -> {
                shareBlog()
            }
            is BlogListAction.LoadMorePosts -> {
                loadMorePosts(action.cursor)
            }
            is BlogListAction.RefreshPostsListAction -> {
                refreshPosts()
            }
            is BlogListAction.SaveBlog -> {
                saveBlog(action.blogToSave)
            }
        }
    }

    /**
     * Get the initial [BlogListViewState]
     */
    override fun initialState(): BlogListViewState {
        // Delegates to the companion factory, so the starting values are defined in one place.
        return BlogListViewState.initialState()
    }

    /**
     * Conveninet function to know which result have to return when the error happen
     */
    override fun onError(action: BlogListAction, throwable: Throwable): BlogListResult {
        // A failed save is turned into ShareDoneResult. reduce uses it to clear isLoading and
        // isSaveBlogInProgress, and toEvent turns it into HideShareEffect. Failures of other
        // actions are left to the base class handling.
        return if (action is BlogListAction.SaveBlog) {
            BlogListResult.ShareDoneResult
        } else {
            super.onError(action, throwable)
        }
    }

    /**
     * Convenient function to return an Error state of the state machine
     */
    override fun errorState(throwable: Throwable): BlogListResult {
        // Wraps the throwable. reduce handles Error by clearing the loading flag only, so
        // previously loaded posts stay on screen.
        return BlogListResult.Error(throwable)
    }

    /**
     * Method that reduces the current viewState.
     */
    override fun reduce(
        result: BlogListResult,
        currentViewState: BlogListViewState
    ): BlogListViewState {
        // Exhaustive over the sealed results, so each new result type needs a branch here.
        return when (result) {
            is BlogListResult.Error -> {
                currentViewState.reset()
            }
            BlogListResult.LoadingResult -> {
                currentViewState.resetLoading()
            }
            is BlogListResult.IdleResult -> {
                currentViewState.copy(
                    isLoading = false,
                    doesBlogExists = false
                )
            }
            is BlogListResult.BlogInfoLoaded -> {
                currentViewState.copy(
                    isLoading = false,
                    posts = result.posts,
                    cover = result.blog.coverid,
                    tagLine = result.blog.tagline,
                    name = result.blog.name,
                    blogUrl = result.blog.url,
                    isPublic = result.blog.isPublic,
                    blogPostListCursor = result.cursor,
                    doesBlogExists = true
                ).run {
                    // Uses the profile only when all three of its fields are present. That branch
                    // sets the names and picture URL but leaves authorPicture unchanged. The
                    // fallback takes the names and picture bytes from configuration and leaves
                    // authorPictureUrl unchanged.
                    return if(result.blogAuthorProfile != null && !isAuthorProfileIncomplete(result.blogAuthorProfile)) {
                        copy(authorFirstName = result.blogAuthorProfile?.firstName,
                            authorLastName =  result.blogAuthorProfile?.lastName,
                            authorPictureUrl =  result.blogAuthorProfile?.pictureUrl)
                    } else {
                        copy(authorFirstName = configuration.profileModel?.firstName,
                            authorLastName = configuration.profileModel?.lastName,
                            authorPicture = configuration.userPicture.toTypedArray()
                        )
                    }
                }

            }
            is BlogListResult.MorePostsLoaded -> {
                // Appends rather than replaces. With posts [a, b] in the state and [c] in the
                // result, the list becomes [a, b, c] and the cursor becomes the result's cursor.
                // isLoading is not changed here.
                currentViewState.copy(
                    posts = currentViewState.posts + result.posts,
                    blogPostListCursor = result.cursor,
                    authorFirstName = configuration.profileModel?.firstName,
                    authorLastName = configuration.profileModel?.lastName,
                    authorPicture = configuration.userPicture.toTypedArray(),
                    doesBlogExists = true
                )
            }
            is BlogListResult.PostListRefreshed -> {
                // A refresh replaces the whole list and cursor, and it keeps the current name.
                currentViewState.copy(
                    posts = result.posts,
                    name = currentViewState.name,
                    blogPostListCursor = result.cursor,
                    authorFirstName = configuration.profileModel?.firstName,
                    authorLastName = configuration.profileModel?.lastName,
                    authorPicture = configuration.userPicture.toTypedArray(),
                    doesBlogExists = true
                )
            }
            is BlogListResult.BlogShared -> {
                // Only the URL and the public flag change here. The share UI itself is driven by
                // the ShowBlogShare effect from toEvent.
                currentViewState.copy(
                    blogUrl = result.blogUrl,
                    isPublic = true
                )
            }
            is BlogListResult.BlogSaved -> {
                // Overwrites the blog fields with the saved blog and marks the save as done and no
                // longer in progress. Posts and cursor are kept.
                currentViewState.copy(
                    isLoading = false,
                    name = result.savedBlog.name,
                    cover = result.savedBlog.coverid,
                    tagLine = result.savedBlog.tagline,
                    blogUrl = result.savedBlog.url,
                    isPublic = result.savedBlog.isPublic,
                    isSaveBlogDone = true,
                    isSaveBlogInProgress = false,
                    doesBlogExists = true
                )
            }
            is BlogListResult.ShareDoneResult -> {
                // Reached from a failed save through onError. It clears the loading and
                // save-in-progress flags without touching isSaveBlogDone.
                currentViewState.copy(
                    isLoading = false,
                    isSaveBlogInProgress = false
                )
            }
        }
    }

    /**
     * Maps a result to a one-off effect for the view, if any.
     */
    override fun toEvent(result: BlogListResult): BlogListEffect? {
        // Only these two results yield an effect. Every other result returns null, meaning no
        // one-off event.
        return when (result) {
            is BlogListResult.ShareDoneResult -> {
                BlogListEffect.HideShareEffect
            }
            is BlogListResult.BlogShared -> {
                BlogListEffect.ShowBlogShare(result.blogUrl)
            }
            else -> null
        }
    }
}
