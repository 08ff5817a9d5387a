/*
 * Holds one external service's description as plain mutable properties: strings and flags set one
 * by one, and six string lists that the add methods create on first use. No setter checks its
 * input and no field depends on another, so properties can be set in any order. The only method
 * with logic, isEnabledFor, looks up the name in a source config's pending origins.
 */
package services;

import app.sync.refresh.RefreshablePluginConfig;

import java.util.Vector;

/**
 * An external service the account can connect to (Facebook, Dropbox, Instagram, ...): its
 * server description, authorization and import state. The name is the service id, e.g. "dropbox".
 * Lists stay null until something is added or set.
 */
public class ExternalService {

    /**
     * The key isEnabledFor looks up in the config's pending origins. It stays null until setName
     * is called.
     */
    private String name;

    private String displayName;

    private String accountName;

    private String authUrl;

    private String authType;

    private String lastUsedItemPrivacy;

    private String apiKey;

    private String importStatus;

    private boolean hasAlbums;

    private boolean hasPrivacy;

    private boolean supportsRecipients;

    private boolean exportMultiple;

    /**
     * authorized, connectionError and available are separate flags, all false until set. Nothing
     * here keeps them consistent with each other, so a service can be authorized and report a
     * connection error at the same time.
     */
    private boolean authorized;

    private boolean connectionError;

    private boolean available;

    /**
     * Zero until setImportDate is called. The class gives the value no unit or meaning of its own.
     */
    private long importDate;

    /**
     * The six lists start null and are created by the first matching add call. Their getters
     * therefore return null for a list never added to or set.
     */
    private Vector<String> itemAttributes;

    private Vector<String> itemSources;

    private Vector<String> importSources;

    private Vector<String> itemPrivacyTypes;

    private Vector<String> albumAttributes;

    private Vector<String> albumPrivacy;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getLastUsedItemPrivacy() {
        return lastUsedItemPrivacy;
    }

    public void setLastUsedItemPrivacy(String lastUsedItemPrivacy) {
        this.lastUsedItemPrivacy = lastUsedItemPrivacy;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getImportStatus() {
        return importStatus;
    }

    public void setImportStatus(String importStatus) {
        this.importStatus = importStatus;
    }

    public boolean hasAlbums() {
        return hasAlbums;
    }

    public void setHasAlbums(boolean hasAlbums) {
        this.hasAlbums = hasAlbums;
    }

    public boolean hasPrivacy() {
        return hasPrivacy;
    }

    public void setHasPrivacy(boolean hasPrivacy) {
        this.hasPrivacy = hasPrivacy;
    }

    public boolean supportsRecipients() {
        return supportsRecipients;
    }

    public void setSupportsRecipients(boolean supportsRecipients) {
        this.supportsRecipients = supportsRecipients;
    }

    /**
     * Reads the exportMultiple field. The getter's name differs from both the field's name and its
     * setter's name, setExportMultiple.
     */
    public boolean supportsExportMultiple() {
        return exportMultiple;
    }

    public void setExportMultiple(boolean exportMultiple) {
        this.exportMultiple = exportMultiple;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean hasConnectionError() {
        return connectionError;
    }

    public void setConnectionError(boolean connectionError) {
        this.connectionError = connectionError;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * A service is enabled for a source when the source's config maps it among its origins.
     */
    public boolean isEnabledFor(RefreshablePluginConfig config) {
        // A null pending-origins list means the service is not enabled. Otherwise the result is
        // whether that list contains this service's name.
        return config.getPendingOrigins() != null && config.getPendingOrigins().contains(name);
    }

    public long getImportDate() {
        return importDate;
    }

    public void setImportDate(long importDate) {
        this.importDate = importDate;
    }

    /**
     * Appends without checking for duplicates or null, so calling twice with the same value stores
     * it twice.
     */
    public void addItemAttribute(String value) {
        if (itemAttributes == null) {
            itemAttributes = new Vector<>();
        }
        itemAttributes.addElement(value);
    }

    /**
     * Returns the stored vector itself, not a copy, so a caller's changes to it change this
     * service.
     */
    public Vector<String> getItemAttributes() {
        return itemAttributes;
    }

    /**
     * Stores the given reference as is. Passing null makes the list unset again, and a later add
     * then creates a fresh one.
     */
    public void setItemAttributes(Vector<String> itemAttributes) {
        this.itemAttributes = itemAttributes;
    }

    public void addItemSource(String value) {
        if (itemSources == null) {
            itemSources = new Vector<>();
        }
        itemSources.addElement(value);
    }

    public Vector<String> getItemSources() {
        return itemSources;
    }

    public void setItemSources(Vector<String> itemSources) {
        this.itemSources = itemSources;
    }

    /**
     * Feeds importSources, which getImportSources reads back; there is no separate list of import
     * sources that are not enabled.
     */
    public void addEnabledImportSource(String value) {
        if (importSources == null) {
            importSources = new Vector<>();
        }
        importSources.addElement(value);
    }

    /**
     * The live list, or null when nothing was added or set.
     */
    public Vector<String> getImportSources() {
        return importSources;
    }

    public void setImportSources(Vector<String> importSources) {
        this.importSources = importSources;
    }

    public void addItemPrivacy(String value) {
        if (itemPrivacyTypes == null) {
            itemPrivacyTypes = new Vector<>();
        }
        itemPrivacyTypes.addElement(value);
    }

    /**
     * Returns the vector that addItemPrivacy fills, not a copy.
     */
    public Vector<String> getItemPrivacyTypes() {
        return itemPrivacyTypes;
    }

    public void setItemPrivacyTypes(Vector<String> itemPrivacyTypes) {
        this.itemPrivacyTypes = itemPrivacyTypes;
    }

    public void addAlbumAttribute(String value) {
        if (albumAttributes == null) {
            albumAttributes = new Vector<>();
        }
        albumAttributes.addElement(value);
    }

    public Vector<String> getAlbumAttributes() {
        return albumAttributes;
    }

    public void setAlbumAttributes(Vector<String> albumAttributes) {
        this.albumAttributes = albumAttributes;
    }

    /**
     * Follows the same lazy pattern as the other add methods: it creates albumPrivacy on the first
     * call, then appends.
     */
    public void addAlbumPrivacy(String value) {
        if (albumPrivacy == null) {
            albumPrivacy = new Vector<>();
        }
        albumPrivacy.addElement(value);
    }

    public Vector<String> getAlbumPrivacy() {
        return albumPrivacy;
    }

    public void setAlbumPrivacy(Vector<String> albumPrivacy) {
        // Like every list setter here, it replaces the reference, so a vector built earlier
        // through addAlbumPrivacy is dropped.
        this.albumPrivacy = albumPrivacy;
    }
}
