/*
 * Shows blog posts as cards in a RecyclerView. The adapter keeps its own copy of the posts, and
 * updateItems replaces that copy wholesale. Each bind fills a card from one post and sets its
 * click to open the detail screen. The cover URL comes from the image URL provider for the post's
 * first item id, and the service provider loads it. The detail screen is started through the
 * hosting fragment, so its result returns to that fragment.
 */
package postlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.blog.model.BlogPost;
import com.gallavio.ui.blog.detailpost.DetailBlogPostActivity;
import com.gallavio.ui.blog.listpost.BlogListPostPresenter;
import com.gallavio.zefiro.R;

import java.util.ArrayList;
import java.util.List;

import app.wiring.AppFactory;
import io.reactivex.subjects.PublishSubject;

/**
 * The blog's posts as cards: the cover is the large thumbnail of the post's first item, under it
 * the post's text. A tap opens the post; its result (901) makes the list fragment refresh.
 */
public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.PostViewHolder> {

    /** The description limit the list fragment uses until a state sets one. */
    private static final int DEFAULT_DESCRIPTION_LIMIT = 2000;

    /**
     * Owned by the adapter: the constructor and updateItems copy into it, so later changes to a
     * caller's list are not seen here.
     */
    private final List<BlogPost> posts = new ArrayList<>();
    private final Fragment fragment;
    private final RecyclerView list;
    private final PublishSubject<BlogListPostPresenter.BlogListIntent> actions;

    public PostsAdapter(List<BlogPost> posts, Fragment fragment, RecyclerView list,
                        PublishSubject<BlogListPostPresenter.BlogListIntent> actions) {
        this.posts.addAll(posts);
        this.fragment = fragment;
        this.list = list;
        this.actions = actions;
    }

    public BlogPost getItem(int position) {
        return posts.get(position);
    }

    public void updateItems(List<BlogPost> newPosts) {
        posts.clear();
        posts.addAll(newPosts);
        // Redraws every row, since no finer change is reported.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blog_post, parent, false);
        return new PostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        BlogPost post = posts.get(position);
        holder.description.setText(post.getDescription());
        Long[] items = post.getItems();
        // A post with a null or empty item array gets no cover.
        if (items != null && items.length > 0) {
            // Only the first item id is used; it is turned into a string for the URL provider.
            String url = AppFactory.createImageUrlProvider().getLargeThumbnailUrl(String.valueOf(items[0]), null);
            AppFactory.createServiceProvider(holder.itemView.getContext().getApplicationContext())
                    .loadInto(url, holder.cover, null);
        } else {
            // Clears any image a recycled holder still shows from an earlier post.
            holder.cover.setImageDrawable(null);
        }
        // The listener is set on each bind, so a recycled row opens the post it shows now.
        holder.itemView.setOnClickListener(v -> openPost(post));
    }

    private void openPost(BlogPost post) {
        DetailBlogPostActivity.Config config = new DetailBlogPostActivity.Config(post, DEFAULT_DESCRIPTION_LIMIT);
        // Started from the fragment rather than its activity, so onActivityResult arrives in the
        // fragment.
        fragment.startActivityForResult(DetailBlogPostActivity.createIntent(fragment.getContext(), config), 901);
    }

    /**
     * Looks up the cover and text views once per holder, not once per bind.
     */
    static class PostViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView description;

        PostViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.blog_post_item_cover);
            description = itemView.findViewById(R.id.blog_post_item_description);
        }
    }
}
