/*
 * Base class of every filter here and the fallback filter of the factory. It stores the value
 * through ViewFilter and picks an icon resource per filter id in getCountFor. Service filters look
 * up their service name in a static table of three entries, and unknown names are logged and get a
 * transparent color resource.
 */
package viewfilter;

import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.util.LogUtils;
import com.gallavio.zefiro.R;

import java.util.HashMap;

import services.ExternalService;

public class IconViewFilter<T> extends ViewFilter<T> {
    /**
     * Static and filled once when the class loads; afterwards it is only read.
     */
    private static final HashMap<String, Integer> iconIds = new HashMap<>();

    static {
        iconIds.put("facebook", Integer.valueOf((int) R.drawable.gallavio_facebook_64_basic));
        iconIds.put("dropbox", Integer.valueOf((int) R.drawable.gallavio_dropbox_64_basic));
        iconIds.put("instagram", Integer.valueOf((int) R.drawable.gallavio_instagram_64_basic));
    }

    public IconViewFilter(T t) {
        super(t);
    }

    /**
     * Exact, case-sensitive key match; a name not in the table logs the message and returns
     * R.color.transparent instead of failing.
     */
    private static int iconIdFor(String str) {
        Integer num = iconIds.get(str);
        if (num == null) {
            LogUtils.info("AndroidViewFilter", () -> {
                return missingIconMessage();
            });
            return R.color.transparent;
        }
        return num.intValue();
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    protected int getCountFor(ViewFilter.ID id) {
        // Computed before the switch, so customization and filterFactory must be set even for ids
        // that return a fixed icon.
        int defaultIcon = (Integer) customization.getActiveSourceIcon(filterFactory.getId()).getValue();
        switch (id) {
            case MEDIA_TYPE:
                // Only the exact string "video" gets the dedicated drawable; any other media-type
                // string gets the customization default.
                return "video".equals(filterValue) ? 2131232507 : defaultIcon;
            case SHARED:
                return 2131232506;
            case SERVICE:
                // Assumes a SERVICE filter holds an ExternalService; the factory guarantees this
                // for filters it builds.
                return iconIdFor(((ExternalService) filterValue).getName());
            case FAVORITE:
                return 2131232505;
            default:
                return defaultIcon;
        }
    }

    private static String missingIconMessage() {
        return "service image not found, returning transparent";
    }
}
