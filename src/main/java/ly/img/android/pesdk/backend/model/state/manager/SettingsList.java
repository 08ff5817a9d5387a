/*
 * Registry that creates each state object lazily on first request, keys it by its resolved state
 * class and attaches it to this list so states can find one another. The constructor loads an
 * app-specific events class by reflection and lets it initialise the list. For parceling, only
 * Settings entries are marshalled, written to a temp file, and just the File goes into the Parcel;
 * the Parcel constructor reads that file back, attaches every loaded state, then runs postAttach
 * on each Settings.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.img.android.BitmapUtils;
import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.ResourceKeys;
import ly.img.android.pesdk.backend.model.state.AssetConfig;

/**
 * Settings List holds all {@link Settings} classes and
 * categorized it in a map.
 * <p/>
 * So the different {@link StateHandler}s can look up for the sub {@link StateObservable}s.
 */
public class SettingsList implements Parcelable, StateProvider {
    public static final Creator<SettingsList> CREATOR = new Creator<SettingsList>() {
        @Override
        public SettingsList createFromParcel(Parcel in) {
            return new SettingsList(in);
        }

        @Override
        public SettingsList[] newArray(int size) {
            return new SettingsList[size];
        }
    };

    /**
     * Computed once when the class loads; if neither package holds the events class, class
     * initialisation fails with the RuntimeException below.
     */
    public static final Class<? extends StateEvents> eventsClass = createEventsClass();

    /**
     * ConcurrentHashMap when built from a product, a plain HashMap when restored from a Parcel or
     * passed in.
     */
    protected Map<Class<? extends StateObservable<?>>, StateObservable<?>> observables;
    private final IMGLYProduct product;

    /**
     * Defaults the product to PESDK.
     */
    @Deprecated
    public SettingsList() {
        this(IMGLYProduct.PESDK);
    }

    private static Class<? extends StateEvents> createEventsClass() {
        String untrusted = BitmapUtils.getAppResources().getString(ResourceKeys.packageName);
        String trusted = BitmapUtils.getAppContext().getPackageName();
        // Tries the package name from the app resources first, then the context's package name; a
        // missing class is only logged so the second name still gets its chance.
        for (String packageName : new String[]{untrusted, trusted}) {
            String name = packageName + ".IMGLYEvents";
            try {
                //noinspection unchecked
                return (Class<StateEvents>) Class.forName(name);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        throw new RuntimeException("Could not find class \"" + untrusted + ".PESDKEvents\" " +
                "\nPlease add \"proguardFiles getDefaultProguardFile('proguard-android.txt'), " +
                "'proguard-rules.pro'\" to your build config and try again.\nIf this is not " +
                "working add \"-keep " + untrusted + ".PESDKEvents\" to your proguard rules");
    }

    /**
     * Check if the product support some feature
     *
     * @param feature the feature to check
     * @return true if it support or false if it not
     */
    @Override
    public boolean hasFeature(Feature feature) {
        return product.hasFeature(feature);
    }

    /**
     * The product that is used to load this list. the every stateClass must match this product.
     *
     * @return Product of this List
     */
    @Override
    public IMGLYProduct getProduct() {
        return product;
    }

    /**
     * get a state by {@link Class}. The State will be created or if it is already created the same
     * will be returned.
     *
     * @param settingsClass the stateClass to get
     * @param <StateClass>  the type that will be return
     * @return The wanted Settings StateClass
     */
    @Override
    public <StateClass extends Settings<?>> StateClass getSettings(Class<StateClass> settingsClass) {
        return getState(settingsClass);
    }

    public AssetConfig getAssetConfig() {
        return getSettings(AssetConfig.class);
    }

    /**
     * get a state by {@link Class}. The State will be created or if it is already created the same
     * will be returned.
     *
     * @param stateClass   the stateClass to get
     * @param <StateClass> the type that will be return
     * @return The wanted StateClass
     */
    public synchronized <StateClass extends StateObservable<?>> StateClass getState(Class<StateClass> stateClass) {
        Class<?> realStateClass = StateHandler.resolveStateClass(stateClass);

        // The map is keyed by the resolved key, not by stateClass itself, so different classes
        // resolving to the same key share one instance.
        Class key = StateHandler.resolveStateKey(stateClass);
        StateObservable<?> baseSettings = observables.get(key);
        if (baseSettings == null) {
            try {
                Constructor<StateClass> constructor;
                try {
                    // Only a public no-argument constructor is accepted; its absence, and any
                    // failure while creating or attaching, is wrapped by the outer catch into one
                    // RuntimeException.
                    constructor = stateClass.getConstructor();
                } catch (Exception e) {
                    throw new RuntimeException("StateClass: \"" + realStateClass + "\" has no default constructor");
                }
                baseSettings = constructor.newInstance();
                // The instance is stored before attach, so lookups made from attach or postAttach
                // find it instead of creating another one.
                observables.put(key, baseSettings);
                baseSettings.attach(this);

                // Settings get a second hook after attach, run once the instance is already in the
                // map.
                if (baseSettings instanceof Settings) {
                    ((Settings) baseSettings).postAttach();
                }
            } catch (Exception e) {
                throw new RuntimeException("Error while instance settings class", e);
            }
        }
        return (StateClass) baseSettings;
    }

    public SettingsList addTracker(EventTracker tracker) {
        // Keyed by the tracker's runtime class, so adding a second tracker of the same class
        // replaces the first in the map.
        observables.put(tracker.getClass(), tracker);
        tracker.attach(this);
        return this;
    }


    /**
     * @return Always 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(product);
        // Entries are marshalled into a separate Parcel first so the bytes can be written to a
        // file rather than into dest.
        Parcel p = Parcel.obtain();

        p.writeInt(observables.size());
        for (Map.Entry<Class<? extends StateObservable<?>>, StateObservable<?>> entry :
                observables.entrySet()) {
            // Only Settings values with a non-null key are written; other observables such as
            // trackers are not parceled.
            if (entry.getValue() instanceof Settings && entry.getKey() != null) {
                p.writeSerializable(entry.getKey());
                p.writeParcelable((Settings) entry.getValue(), flags);
            }
        }
        byte[] position = p.marshall();

        try {
            // The temp file is removed when the VM exits, so the receiver must read it before
            // then.
            File f = File.createTempFile("settingsFile", "dump");
            f.deleteOnExit();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
            out.write(position);
            out.close();
            // Only the File object crosses the Parcel; the data stays on disk.
            dest.writeSerializable(f);
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure a null File is sent, and the Parcel constructor then starts with
            // an empty map.
            dest.writeSerializable(null);
        }
        p.recycle();
    }


    protected SettingsList(IMGLYProduct product) {
        this.product = product;
        // Concurrent map because getState may be called from several threads.
        observables = new ConcurrentHashMap<>();
        try {
            // The events object is built with a null StateHandler and bound to this list through
            // init; reflection failures are only logged, leaving the list without that setup.
            final StateEvents events = eventsClass.getConstructor(StateHandler.class).newInstance((StateHandler) null);
            events.init(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    protected SettingsList(IMGLYProduct product, HashMap<Class<? extends StateObservable<?>>,
            StateObservable<?>> observables) {
        this.product = product;
        // The given map is stored as it is and no events class is initialised here.
        this.observables = observables;
    }

    protected SettingsList(Parcel in) {

        // Read order mirrors writeToParcel: product first, then the dump file.
        this.product = (IMGLYProduct) in.readSerializable();


        Parcel p = Parcel.obtain();
        FileInputStream inputStream = null;
        try {
            File f = (File) in.readSerializable();
            if (f == null) {
                throw new IOException("Settings file missing");
            }
            inputStream = new FileInputStream(f);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            int read;
            // The file is copied in 16384-byte chunks until read returns -1.
            byte[] buffer = new byte[0x4000];
            while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
                stream.write(buffer, 0, read);
            }

            stream.flush();
            byte[] position = stream.toByteArray();
            p.unmarshall(position, 0, position.length);
            // unmarshall leaves the position at the end of the data, so it is rewound before
            // reading the entry count.
            p.setDataPosition(0);

            int observableSize = p.readInt();
            Map<Class<? extends StateObservable<?>>, StateObservable<?>> objectMap = new HashMap<>(observableSize);

            for (int i = 0; i < observableSize; i++) {
                //noinspection unchecked
                Class<? extends StateObservable<?>> key = (Class<? extends Settings<?>>) p.readSerializable();
                if (key != null) {
                    // Each Settings is read with its own class's loader so the concrete type can
                    // be recreated.
                    objectMap.put(key, (Settings<?>) p.readParcelable(key.getClassLoader()));
                }
            }

            observables = new HashMap(objectMap);
            // Attach loaded map
            for (StateObservable<?> value : observables.values()) {
                value.attach(this);
            }
            // Post attache order
            for (StateObservable<?> value : observables.values()) {
                if (value instanceof Settings) {
                    ((Settings) value).postAttach();
                }
            }

            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            // Any I/O failure, including a missing file, yields an empty map so the list stays
            // usable.
            observables = new HashMap<>();

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        p.recycle();
    }

}
