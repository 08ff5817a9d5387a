/*
 * Supplies a ViewPager with three intro pages, each inflated from one layout and filled from the
 * matching image and text entries. Pages are added on instantiation and removed on destruction,
 * and each inflated view is itself the page key. When the last page becomes primary, the first-run
 * flag is cleared through IntroPreferences.
 */
package carousel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.gallavio.zefiro.R;

/**
 * The welcome screen's intro pages: an image and a line of text each. Showing the last page ends
 * the first run.
 */
public class CarouselAdapter extends PagerAdapter {

    /**
     * Both arrays are indexed by page position and must stay the same length, since getCount uses
     * PAGE_TEXTS while instantiateItem indexes both.
     */
    private static final int[] PAGE_IMAGES = {
            R.drawable.welcome_carousel_page_1, R.drawable.welcome_carousel_page_2, R.drawable.welcome_carousel_page_3};
    private static final int[] PAGE_TEXTS = {
            R.string.welcome_carousel_page_1, R.string.welcome_carousel_page_2, R.string.welcome_carousel_page_3};

    private final Context context;
    private final IntroPreferences introPreferences;

    public CarouselAdapter(Context context, IntroPreferences introPreferences) {
        this.context = context;
        this.introPreferences = introPreferences;
    }

    @Override
    public int getCount() {
        return PAGE_TEXTS.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // attachToRoot is false so inflate returns the page itself rather than the container;
        // addView below attaches it.
        View page = LayoutInflater.from(context).inflate(R.layout.vw_welcome_carousel_page, container, false);
        ((ImageView) page.findViewById(R.id.welcome_carousel_page_image)).setImageResource(PAGE_IMAGES[position]);
        ((TextView) page.findViewById(R.id.welcome_carousel_page_text)).setText(PAGE_TEXTS[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // With three pages this fires at position 2; the isFirstRun check skips the write on later
        // visits.
        if (position == getCount() - 1 && introPreferences.isFirstRun()) {
            introPreferences.setFirstRunDone();
        }
    }
}
