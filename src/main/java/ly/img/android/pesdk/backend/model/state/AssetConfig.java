package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.linker.ConfigMap;

/**
 * This contains all {@link AbstractAsset}s that are managed by your Application,
 * grouped by their asset type in {@link ConfigMap}s.
 *
 * @see ConfigMap
 * @see AbstractAsset
 */
public class AssetConfig extends Settings<AssetConfig.Event> {
  /**
   * CONFIG_DIRTY covers the config as a whole, not a single asset.
   */
  enum Event {
    // Event for the whole configs
    CONFIG_DIRTY
  }


  /**
   * Assets are keyed by getAssetClass(), not their runtime class, so every asset that reports the
   * same class shares one ConfigMap.
   */
  private HashMap<Class<? extends AbstractAsset>, ConfigMap<? extends AbstractAsset>> configMaps = new HashMap<>();

  /**
   * Default constructor
   */
  public AssetConfig() {
    // Only a new config gets these crop ratios. The parcel constructor restores exactly the maps
    // that were written.
    super(Event.class);
    ConfigMap<CropAspectAsset> map = getConfigMap(CropAspectAsset.class);
    map.add(CropAspectAsset.FREE);

    map.add(new CropAspectAsset("imgly_crop_1_1", 1, 1, false));
    map.add(new CropAspectAsset("imgly_crop_16_9", 16, 9, false));
    map.add(new CropAspectAsset("imgly_crop_9_16", 9, 16, false));
    map.add(new CropAspectAsset("imgly_crop_4_3", 4, 3, false));
    map.add(new CropAspectAsset("imgly_crop_3_4", 3, 4, false));
    map.add(new CropAspectAsset("imgly_crop_3_2", 3, 2, false));
    map.add(new CropAspectAsset("imgly_crop_2_3", 2, 3, false));
  }

  /**
   * Add or Replace multiple Assets to this configuration
   *
   * @param replace Replace the Assets if it already exists
   * @param assets  one or more asset that needs to be added
   * @see #findAsset(Class, String)
   * @see #addAssets(AbstractAsset...)
   */
  @SuppressWarnings("unchecked")
  public void updateAssets(Boolean replace, AbstractAsset... assets) {
    ConfigMap<AbstractAsset> map = null;
    for (AbstractAsset config : assets) {
      Class<? extends AbstractAsset> assetClazz = config.getAssetClass();
      // The map lookup is cached across runs of assets of the same class. Mixed types simply
      // trigger a fresh lookup, and an empty array changes nothing.
      if (map == null || assetClazz != map.getType()) {
        map = (ConfigMap<AbstractAsset>) getConfigMap(assetClazz);
      }
      // A null replace throws when it is unboxed.
      if (replace) {
        map.replace(config);
      } else {
        map.add(config);
      }
    }
  }

  /**
   * Add multiple Assets to this configuration
   *
   * @param assets  one or more asset that needs to be added
   * @see #findAsset(Class, String)
   * @see #updateAssets(Boolean, AbstractAsset...)
   */
  public void addAssets(AbstractAsset... assets) {
    updateAssets(false, assets);
  }

  /**
   * Get a asset by their identifier or if not found this returns null.
   * To avoid empty values use {@link #getAsset(Class, String)}
   *
   * @param identifier the entries identifier
   * @param type       the type of the asset
   * @return the requested asset
   * @see #getAsset(Class, String)
   */
  @SuppressWarnings("unchecked")
  public <T extends AbstractAsset> T findAsset(Class<T> type, String identifier) {
    // Unlike getConfigMap, this never creates a map. Asking for an unknown type returns null and
    // leaves configMaps unchanged.
    ConfigMap<T> requestMap = (ConfigMap<T>) configMaps.get(type);
    if (requestMap != null) {
      return requestMap.findById(identifier);
    }
    return null;
  }

  /**
   * Get or create a ConfigMap by the given Type class
   *
   * @param assetClazz the type class
   * @return a existing or a new ConfigMap of a type class
   */
  @SuppressWarnings("unchecked")
  public <T extends AbstractAsset> ConfigMap<T> getConfigMap(Class<T> assetClazz) {
    ConfigMap<T> configMap = (ConfigMap<T>) configMaps.get(assetClazz);
    // The map is created lazily and stored, so even a read-only call adds an empty map for that
    // type.
    if (configMap == null) {
      configMap = new ConfigMap<T>(assetClazz);
      configMaps.put(assetClazz, configMap);
    }
    return configMap;
  }

  /**
   * Get an required asset or this throws an exception
   *
   * @param identifier the of the asset id
   * @param type       of the asset
   * @return the asset
   * @throws RuntimeException if the requested assed is not available
   * @see #findAsset(Class, String)
   */
  public <T extends AbstractAsset> T getAsset(Class<T> type, String identifier) {
    T asset = findAsset(type, identifier);
    if (asset == null) {
      // The message carries both the identifier and the type, so a missing asset can be traced to
      // its map.
      throw new RuntimeException(
          "No asset found with ID \"" + identifier + "\" and type "
              + "\"" + type + "\"");
    }
    return asset;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // The parcel format is the entry count, then per entry the class as a Serializable and the map
    // as a Parcelable. The parcel constructor reads them back in the same order.
    dest.writeInt(this.configMaps.size());
    for (Map.Entry<Class<? extends AbstractAsset>, ConfigMap<? extends AbstractAsset>> entry : this.configMaps.entrySet()) {
      dest.writeSerializable((Serializable) entry.getKey());
      dest.writeParcelable((Parcelable) entry.getValue(), flags);
    }
  }

  /**
   * Asset changes are not recorded in history.
   */
  @Override
  public boolean isHistoryEnabled() {
    return false;
  }

  @SuppressWarnings("unchecked")
  protected AssetConfig(Parcel in) {
    super(in);
    int configMapsSize = in.readInt();
    this.configMaps = new HashMap<Class<? extends AbstractAsset>, ConfigMap<? extends AbstractAsset>>(configMapsSize);
    for (int i = 0; i < configMapsSize; i++) {
      Class<? extends AbstractAsset> key = (Class<? extends AbstractAsset>) in.readSerializable();
      // The map is read with the asset class's own loader, so its asset types can be resolved.
      ConfigMap value = in.readParcelable(key.getClassLoader());
      this.configMaps.put(key, value);
    }
  }

  public static final Creator<AssetConfig> CREATOR = new Creator<AssetConfig>() {
    @Override
    public AssetConfig createFromParcel(Parcel source) {
      return new AssetConfig(source);
    }

    @Override
    public AssetConfig[] newArray(int size) {
      return new AssetConfig[size];
    }
  };
}
