/*
 * Holds the details of one account item (id, name, URI, type, description, selection flag,
 * optional size, metadata and a sharing flag), set by one of two constructors and read through
 * getters. The plan field is the only value that shown code changes after construction, through
 * setPlan, and it starts null, so isDefaultPlan is false until a plan is set. Metadata is
 * normalized so it is never null, which lets hasMetadata treat a missing value and an empty one
 * alike.
 */
package account;

import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.util.StringUtils;

import common.Optional;

public class ItemDetails {

    private String id;
    private String name;
    private String uri;
    private String description;
    private boolean selected;
    /**
     * Wraps the nullable size passed to a constructor, so a null size becomes an empty Optional
     * rather than a null field.
     */
    private Optional<Long> size;
    private String type;
    private SubscriptionPlan plan = null;
    private String metadata;
    private final boolean shareable;

    public ItemDetails(String id,
                       String name,
                       String uri,
                       String type,
                       boolean selected,
                       String metadata,
                       String description,
                       Long size,
                       String itemMetadata,
                       boolean shareable){
        this.id = id;
        this.name = name;
        this.type = type;
        this.uri = uri;
        this.selected = selected;
        this.description = description;
        this.size = Optional.ofNullable(size);
        this.shareable = shareable;
        // Goes through setMetadata so a null argument is stored as an empty string.
        setMetadata(itemMetadata);
    }

    public ItemDetails(String id, String name, String uri, String type, Long size, String metadata, boolean shareable){
        this.id = id;
        this.name = name;
        this.type = type;
        this.uri = uri;
        // This constructor takes no selection or description, so the item starts unselected and
        // description stays null.
        selected =false;
        this.size = Optional.ofNullable(size);
        this.shareable = shareable;
        setMetadata(metadata);
    }

    /**
     * Stores the argument, replacing null with an empty string so later reads of metadata never
     * see null.
     */
    private void setMetadata(String itemMetadata) {
        this.metadata = itemMetadata;
        if (itemMetadata == null) {
            this.metadata = "";
        }
    }

    public String getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getDescription() {
        return description;
    }

    public Optional<Long> getSize(){
        return size;
    }

    public String getType() {
        return type;
    }

    public SubscriptionPlan getPlan() {
        return plan;
    }

    public boolean matchesType(String pictureType) {
        return StringUtils.areEqual(getType(), pictureType);
    }

    public boolean isShareable() {
        return shareable;
    }

    /**
     * For a subscription the type holds the server's status; "active" is the running one.
     */
    public boolean isActive() {
        // Putting the constant first makes this return false rather than throw when type is null.
        return "active".equals(type);
    }

    public boolean isDefaultPlan(){
        // False when no plan has been set, since plan starts null and only setPlan changes it.
        return plan != null && plan.getDefault();
    }

    public boolean hasMetadata() {
        // True only for a non-null, non-empty string; because setMetadata turns null into an empty
        // string, this is in effect a non-empty check.
        return !StringUtils.isNullOrEmpty(metadata);
    }

    public void setPlan(SubscriptionPlan plan) {
       this.plan = plan;
    }
}
