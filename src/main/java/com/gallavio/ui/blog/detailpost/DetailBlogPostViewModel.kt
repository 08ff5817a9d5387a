/*
 * Drives a blog post detail screen as an MVI loop: each intent becomes the action of the same
 * name, each action runs a BlogManager call on the io scheduler and emits results, and reduce
 * folds each result into a new view state. onError maps a failing action to its typed failure
 * result, and errorState wraps any other error as GenericError. A delete success shows up only as
 * a one-off NavigateBack side effect, not as a state change.
 */
package com.gallavio.ui.blog.detailpost

import app.blog.BlogManager
import app.mvi.MviViewModel
import com.gallavio.blog.model.BlogPost
import com.gallavio.media.model.Item
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class DetailBlogPostViewModel(
    private val blogDomain: BlogManager
) : MviViewModel<DetailBlogPostViewModel.Intent, DetailBlogPostViewModel.ViewState, DetailBlogPostViewModel.Action, DetailBlogPostViewModel.Result, DetailBlogPostViewModel.SideEffect>() {


    /**
     * Every field defaults to empty, so initialState is a blank screen. reduce builds each new
     * state from these defaults, so a result keeps only its own field: LoadItemsInfoSuccess, for
     * example, sets postItems and sets currentBlogPost back to null.
     */
    data class ViewState(
        val currentBlogPost: BlogPost? = null,
        val saveInProgress: Boolean = false,
        val error: Throwable? = null,
        val postItems: List<Item>? = null
    )

    sealed class Intent {
        data class Save(val blogPost: BlogPost) : Intent()
        data class LoadItemsInfo(val blogPost: BlogPost) : Intent()
        data class Delete(val blogPost: BlogPost) : Intent()
    }

    sealed class Action {
        data class Save(val blogPost: BlogPost) : Action()
        data class LoadItemsInfo(val blogPost: BlogPost) : Action()
        data class Delete(val blogPost: BlogPost) : Action()
    }

    sealed class Result {
        data class SaveSuccess(val blogPost: BlogPost) : Result()
        object SaveInProgress : Result()
        data class SaveFailure(val throwable: Throwable) : Result()
        data class LoadItemsInfoSuccess(val items: List<Item>) : Result()
        data class LoadItemsInfoFailure(val throwable: Throwable) : Result()
        object DeleteSuccess : Result()
        data class DeleteFailure(val throwable: Throwable) : Result()
        data class GenericError(val throwable: Throwable) : Result()
    }

    sealed class SideEffect {
        object NavigateBack : SideEffect()
    }

    /**
     * Each intent maps one-to-one onto the action with the same name and payload. currentViewState
     * is not consulted.
     */
    override fun intentToAction(intent: Intent, currentViewState: ViewState): Observable<Action> {
        return when (intent) {
            is Intent.Save -> Observable.just(Action.Save(blogPost = intent.blogPost))

            is Intent.LoadItemsInfo -> Observable.just(Action.LoadItemsInfo(intent.blogPost))
            is Intent.Delete -> Observable.just(Action.Delete(intent.blogPost))
        }
    }

    override fun execute(action: Action): Observable<Result> {
        return when (action) {
            is Action.Save -> saveBlog(action.blogPost)
            is Action.LoadItemsInfo -> loadItemsInfo(action.blogPost)
            is Action.Delete -> deleteBlogPost(action.blogPost)
        }
    }

    override fun reduce(
        result: Result,
        currentViewState: ViewState
    ): ViewState {
        // SaveSuccess after SaveInProgress sets saveInProgress back to false, because the fresh
        // state takes the default. DeleteSuccess falls to else and leaves the state unchanged.
        return when (result) {
            is Result.SaveInProgress -> ViewState(saveInProgress = true)
            is Result.SaveSuccess -> ViewState(currentBlogPost = result.blogPost)
            is Result.SaveFailure -> ViewState(error = result.throwable)

            is Result.LoadItemsInfoSuccess -> ViewState(postItems = result.items)

            is Result.LoadItemsInfoFailure -> ViewState(error = result.throwable)

            is Result.DeleteFailure -> ViewState(error = result.throwable)
            is Result.GenericError -> ViewState(error = result.throwable)
            else -> currentViewState
        }
    }

    private fun saveBlog(post: BlogPost): Observable<Result> {
        // startWith emits SaveInProgress before the io work begins, so progress shows first. The
        // post emitted by the manager becomes SaveSuccess.
        return blogDomain.savePost(post)
            .map<Result> { Result.SaveSuccess(it) }
            .subscribeOn(Schedulers.io())
            .startWith(Result.SaveInProgress)
    }

    private fun deleteBlogPost(post: BlogPost): Observable<Result> {
        // Each emission of the manager call is mapped to DeleteSuccess. Its only effect is the
        // NavigateBack side effect.
        return blogDomain.loadPosts(listOf(post))
            .map { Result.DeleteSuccess as Result }
            .subscribeOn(Schedulers.io())
    }

    private fun loadItemsInfo(blogPost: BlogPost): Observable<Result> {
        return blogDomain.getPostItems(blogPost.id)
            .map<Result> { Result.LoadItemsInfoSuccess(it) }
            .subscribeOn(Schedulers.io())
    }

    override fun initialState(): ViewState = ViewState()

    override fun onError(
        action: Action,
        throwable: Throwable
    ): Result {
        // Picks the failure result that matches the action's type, so a failed save becomes
        // SaveFailure and a failed delete becomes DeleteFailure.
        return when (action) {
            is Action.Save -> Result.SaveFailure(throwable)
            is Action.LoadItemsInfo -> Result.LoadItemsInfoFailure(throwable)
            is Action.Delete -> Result.DeleteFailure(throwable)
        }
    }

    override fun errorState(throwable: Throwable): Result {
        return Result.GenericError(throwable)
    }

    override fun toEvent(result: Result):
            SideEffect? {
        // Only DeleteSuccess yields a side effect. null stands for no event for every other
        // result.
        return when (result) {
            is Result.DeleteSuccess -> SideEffect.NavigateBack
            else -> null
        }
    }
}
