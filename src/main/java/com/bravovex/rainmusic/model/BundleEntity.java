package com.bravovex.rainmusic.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity that stores its fields in a Bundle (dialog arguments, intents, saved state).
 */
public abstract class BundleEntity {

    /**
     * Write every field into the bundle, under keys of its own prefix.
     */
    public abstract void writeToBundle(Bundle bundle);

    /**
     * Read every field back from a bundle written by {@link #writeToBundle(Bundle)}.
     */
    protected abstract void loadFromBundle(Bundle bundle);

    public static void writeList(Bundle bundle, List<? extends BundleEntity> list, String key) {
        ArrayList<Bundle> items = new ArrayList<>();
        if (list != null) {
            for (BundleEntity entity : list) {
                Bundle item = new Bundle();
                entity.writeToBundle(item);
                items.add(item);
            }
        }
        bundle.putParcelableArrayList(key, items);
    }

    public static <T extends BundleEntity> List<T> readList(Bundle bundle, Class<T> cls, String key) {
        List<T> result = new ArrayList<>();
        ArrayList<Bundle> items = bundle == null ? null : bundle.<Bundle>getParcelableArrayList(key);
        if (items != null) {
            for (Bundle item : items) {
                T entity = newInstance(cls);
                entity.loadFromBundle(item);
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * Deep copy of the entity, of the same class.
     */
    public static BundleEntity copy(BundleEntity entity) {
        if (entity == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        entity.writeToBundle(bundle);
        BundleEntity result = newInstance(entity.getClass());
        result.loadFromBundle(bundle);
        return result;
    }

    private static <T extends BundleEntity> T newInstance(Class<T> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create " + cls.getName(), e);
        }
    }
}
