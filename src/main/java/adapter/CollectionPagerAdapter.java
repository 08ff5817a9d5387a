package adapter;

import androidx.fragment.app.FragmentStatePagerAdapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.media.plugin.MediaTypePlugin;
import app.media.plugin.MediaTypePluginRegistry;
import app.screen.VersionInfo;

import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.client.collection.ItemCollection;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.util.BitmapUtils;

import java.util.HashMap;

/**
 * Create and manage fragment on top of a collection of items to use on a multi-page viewer.
 */
public class CollectionPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The reference to the underlying collection.
     */
    private final ItemCollection collection;

    /**
     * The id passed to the created fragments as their collection id.
     */
    private final Long parentId;

    /**
     * Maps every instantiated object to its position.
     */
    private final HashMap<Object, Integer> fragmentTags = new HashMap<>();


    /**
     * The stored fragment of the pager.
     */
    private final SparseArray<Fragment> fragments = new SparseArray<>();


    public CollectionPagerAdapter(Context context, FragmentManager fragmentManager, ItemCollection collection, Long parentId) {
        super(fragmentManager);
        this.collection = collection;
        this.parentId = parentId;
    }

    /**
     * Runs a bitmap download each time the supplier is invoked, not when the fragment is bound.
     */
    private static Object resolveKey(String certificateRef){
        return BitmapUtils.INSTANCE.downloadBitmap(certificateRef);
    }


    /**
     * Creates and returns the item at the specified position.
     *
     * @param position
     *            the position of the item within the collection
     * @return a {@code CollectionItemPreviewFragment} as a {@code Fragment}
     */
    @Override
    public Fragment getItem(int position) {
        // Always builds a new fragment and replaces any one cached for the position.
        CollectionItemPreviewFragment gmf = createFragment(position);
        fragments.put(position, gmf);
        return gmf;
    }


    /**
     * Binds the resource information of the item to the fragment.
     * @param fragment the fragment to bind
     * @param position the position of the item in the collection
     */
    protected void bindFragmentArgs(CollectionItemPreviewFragment fragment, int position) {

        // The name is preferred. The id is used only when the name is null.
        String certificateRef = collection.getName(position);

        if (certificateRef == null) {
            certificateRef = collection.getId(position);
        }

        // A final copy is needed because the lambda below captures it.
        final String bindingRef = certificateRef;

        VersionInfo.VersionSupplier supplier = () -> CollectionPagerAdapter.resolveKey(bindingRef);
        // The cast picks the String constructor overload for the null argument.
        VersionInfo versionInfo = new VersionInfo((String) null).setCertificateSupplier(supplier);

        fragment.onResourceChanged(versionInfo);
    }

    /**
     * Creates and returns the item at the specified position.
     *
     * @param position
     *            the position of the item within the collection
     * @return a {@code CollectionItemPreviewFragment} as a {@code Fragment}
     */
    public CollectionItemPreviewFragment createFragment(int position) {

        String mediaType = ViewTypes.getTypeName(collection.getItemViewType(position).ordinal());
        MediaTypePlugin plugin = MediaTypePluginRegistry.findPlugin(mediaType);

        CollectionItemPreviewFragment fragment = ((CollectionItemPreviewFragment) plugin.createMetadata())
                .withCollectionId(parentId)
                .withCollectionPosition(position);

        // Only editable plugins receive the resource info and its deferred supplier.
        if(plugin.isEditable()) {
            bindFragmentArgs(fragment, position);
        }

        return fragment;
    }


    /**
     * Destroy the item at the required position
     * @param container the item group container
     * @param position the item position in the collection
     * @param object the raw object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Both caches are cleared before super, so a failing destroy still leaves no stale
        // reference.
        fragmentTags.remove(object);
        fragments.remove(position);

        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException e) {

        }
    }


    /**
     * Utility to get a fragment initialised and available for binding.
     * @param position the position of the item in the collection.
     * @return A CollectionItemPreviewFragment instance of the information at the related position.
     */
    public Fragment getOrCreateFragment(int position){

        Fragment fragment = fragments.get(position);

        // A fragment created here is cached but not added to the FragmentManager.
        if(fragment == null) {
            fragment = getItem(position);
        }

        return fragment;
    }


    /**
     * Get the number of items in the collection.
     * @return the collection size.
     */
    @Override
    public int getCount() {
        // Pages map one to one onto collection positions.
        return collection.getItemsCount();
    }


    /**
     * Instantiate an item at the specified position.
     * @param container the group container
     * @param position the item position
     * @return the created object
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final Object ret = super.instantiateItem(container, position);
        fragmentTags.put(ret, position);

        return ret;
    }

}
