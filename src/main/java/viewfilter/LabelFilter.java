/*
 * Label filter whose action-bar title is rebuilt from the controller's current copy of the label.
 * getDisplayLabel looks the label up by id and returns an empty string if it is missing, of
 * default origin or a highlight. Otherwise it stores the fresh label as the filter value and puts
 * its name into the ${LABEL} placeholder.
 */
package viewfilter;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.util.StringUtils;
import com.gallavio.util.SupplierUtils;

import messages.MessageLookup;

public class LabelFilter extends IconViewFilter<Label> {
    public LabelFilter(Label label) {
        super(label);
    }

    private String labelName() throws Exception {
        return filterValue.getName();
    }

    private Label findLabel() {
        // Looks up by the held label's id, so a renamed label is picked up; a deleted one returns
        // null.
        return controller.getLabels().getLabel(filterValue.getId());
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getDisplayLabel(MessageLookup messageLookup) {
        String str;
        Label findLabel = findLabel();
        String str2 = "";
        if (findLabel == null) {
            return "";
        }
        if (findLabel.isDefaultOrigin() || findLabel.isHighlight()) {
            return str2;
        }
        String message = messageLookup.getMessage("actionbar_items_filtered_with_label");
        // Replacing the held value makes later reads, including labelName, use the current label
        // rather than the one the filter was created with.
        setFilterValue(findLabel);
        // An exception from getName yields the empty default rather than propagating.
        String orDefault = SupplierUtils.getOrDefault(() -> {
            return labelName();
        }, str2);
        // A blank name gives an empty title instead of the template with its placeholder left in.
        if (StringUtils.hasText(orDefault)) {
            str = StringUtils.replace(message, "${LABEL}", orDefault);
        } else {
            str = str2;
        }
        return str;
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public ViewFilter.ID getType() {
        return ViewFilter.ID.LABEL;
    }
}
