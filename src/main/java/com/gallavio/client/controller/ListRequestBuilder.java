/*
 * Mutable holder for the parameters of a media list request: search text, group, folder, label,
 * filter text, sort order, owner, the hidden and reversed flags, and the item to seek to. Each
 * with* method sets a value through the matching setter and returns the same instance, so calls
 * can be chained. A subclass then turns this state into a MediaSourceQuery through buildResult or
 * into a RecordCursor through loadItems, each of which also receives filterData. Every chained
 * call changes the one builder.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DateRange;
import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.source.Label;
import com.gallavio.client.storage.RecordCursor;

import app.mediasource.MediaSourceQuery;
import services.ExternalService;

public abstract class ListRequestBuilder {

    private String search;
    private DateRange dateRange;
    private String groupId;
    private FolderInfo source;
    private Label label;
    /**
     * -1 is the default and also the value withSeekItemId stores for null.
     */
    private Long seekItemId = Long.valueOf(-1);
    private String filterText;
    /**
     * Defaults to "NONE" until withOwnerAndSort or setSortBy replaces it.
     */
    private String sortBy = "NONE";
    private String ownerId;
    private ExternalService sortType;
    /**
     * Stays false until a caller marks the list loaded with setLoaded.
     */
    private boolean loaded = false;
    private boolean includeHidden;
    private boolean filtered;
    private boolean reversed;

    public void setFilterText(String filterText){
        this.filterText = filterText;
    }

    public void setReversed(boolean reversed){
        this.reversed = reversed;
    }
    public void setSortBy(String sortBy){
        this.sortBy = sortBy;
    }

    public void setOwnerId(String ownerId){
        this.ownerId = ownerId;
    }

    public void setSortType(ExternalService sortType){
        this.sortType = sortType;
    }

    public ListRequestBuilder withSearch(String search) {
        this.setSearch(search);
        return this;
    }

    public ListRequestBuilder withIncludeHidden(boolean includeHidden) {
        this.setIncludeHidden(includeHidden);
        return this;
    }

    public ListRequestBuilder withGroupId(String groupId) {
        this.setGroupId(groupId);
        return this;
    }

    public ListRequestBuilder withSource(FolderInfo source) {
        this.setSource(source);
        return this;
    }

    public ListRequestBuilder withLabel(Label label) {
        this.setLabel(label);
        return this;
    }

    public ListRequestBuilder withFilterText(String filterText){
        this.setFilterText(filterText);
        return this;
    }

    public ListRequestBuilder withReversed(boolean reversed){
        this.setReversed(reversed);
        return this;
    }

    /**
     * Owner and sort order are always set together here; use the plain setters to change only one
     * of them.
     */
    public ListRequestBuilder withOwnerAndSort(String ownerId, String sortBy){
        this.setOwnerId(ownerId);
        this.setSortBy(sortBy);
        return this;
    }

    public ListRequestBuilder withSortType(ExternalService sortType){
        this.setSortType(sortType);
        return this;
    }

    /**
     * Example: withSeekItemId(null) leaves getSeekItemId() at -1, while setSeekItemId(null) or
     * setCurrentItemId(null) stores null.
     */
    public ListRequestBuilder withSeekItemId(Long seekItemId) {
        // Null is stored as -1, so this path never leaves a null. setSeekItemId stores its argument
        // as given.
        this.setSeekItemId(seekItemId == null ? Long.valueOf(-1) : seekItemId);
        return this;
    }

    /**
     * Implemented by subclasses to build the query from the fields above and from filterData.
     */
    protected abstract MediaSourceQuery buildResult(Object filterData);

    /**
     * Implemented by subclasses to produce the matching records for the fields above and for
     * filterData.
     */
    public abstract RecordCursor loadItems(Object filterData);

    public String getSearch() {
        return search;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public String getGroupId() {
        return groupId;
    }

    public FolderInfo getSource() {
        return source;
    }

    public Long getSeekItemId() { return seekItemId; }

    /**
     * The current item and the seek item are the same field, so this getter and setCurrentItemId
     * are aliases for the seek accessors.
     */
    public Long getCurrentItemId() { return seekItemId; }

    /**
     * Unlike withSeekItemId, this stores a null argument as null, not as -1.
     */
    public void setCurrentItemId(Long currentItemId) { setSeekItemId(currentItemId); }

    public Label getLabel() {
        return label;
    }

    public String getFilterText() {return filterText;}

    public String getSortBy(){
        return sortBy;
    }

    public String getOwnerId(){
        return ownerId;
    }

    public ExternalService getSortType(){
        return sortType;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isIncludeHidden() {
        return includeHidden;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public boolean isReversed(){
        return reversed;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
    
    public void setSearch(String search) {
        this.search = search;
    }
    
    public void setIncludeHidden(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }
    
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    
    public void setSource(FolderInfo source) {
        this.source = source;
    }
    
    public void setSeekItemId(Long seekItemId) {
        this.seekItemId = seekItemId;
    }
    
    public void setLabel(Label label) {
        this.label = label;
    }
    
    /**
     * This is only a flag; setting it does not apply filterText or any other field.
     */
    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }
}
