/*
 * Item id read from the id field of a JSON object, where the id is stored as a numeric string.
 */
package media;

import org.json.JSONObject;
import com.gallavio.util.StringUtils;

public class JsonItemId implements ItemId {

    protected final JSONObject json;

    public JsonItemId(JSONObject jsonObject) {
        this.json = jsonObject;
    }

    @Override
    public long getId() {
        return getNumericId();
    }

    @Override
    public long getNumericId() {
        // -1 means there is no id: a missing or empty id gives -1, and a non-numeric string makes
        // Long.valueOf throw NumberFormatException.
        long result = -1;
        String id = json.optString("id", null);
        if (StringUtils.isNotEmpty(id)) {
            result = Long.valueOf(id).longValue();
        }
        return result;
    }

    @Override
    public String getIdString() {
        String result = null;
        long number = getNumericId();
        if (number != -1) {
            result = String.valueOf(number);
        }
        return result;
    }
}
