/*
 * Stand-in for the Realm database (io.realm, not available here). Realm itself: one store of
 * objects per class, shared by every thread under a lock, written at each transaction's end to a
 * JSON file in the app's files directory and read back at init, so what is saved survives a
 * restart. An object referred to by another is written inside it.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonDeserializer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static Realm instance;

    private final File file;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, type, c) -> new JsonPrimitive(d.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, type, c) -> new Date(j.getAsLong()))
            .create();

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(File file) {
        this.file = file;
        load();
    }

    /** Opens the default store in the context's files directory. */
    public static synchronized void init(Context context) {
        instance = new Realm(new File(context.getFilesDir(), "default.realm.json"));
    }

    public static synchronized Realm getDefaultInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call init(Context) first");
        }
        // Every thread gets this one shared object, with no close needed, unlike Realm, which
        // gives each thread its own reference-counted instance that must be closed.
        return instance;
    }

    /** A failed body leaves the store as it was last written. */
    public void executeTransaction(Transaction transaction) {
        lock.lock();
        try {
            transaction.execute(this);
            save();
        } catch (RuntimeException e) {
            load();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public void insertOrUpdate(RealmObject entity) {
        // There is no primary key lookup here: an object not yet in this store is always added as
        // a new row, unlike Realm, whose insertOrUpdate updates the stored object that has the
        // same primary key.
        add(entity);
    }

    public void insert(RealmObject entity) {
        // The object passed in becomes managed itself, unlike Realm, whose insert copies it and
        // leaves the passed object unmanaged.
        add(entity);
    }

    public void insert(Collection<? extends RealmObject> entities) {
        for (RealmObject entity : entities) {
            add(entity);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(this, type);
    }

    public <E extends RealmObject> E createObject(Class<E> type) {
        try {
            // Nothing here checks that a transaction is open, unlike Realm, which throws
            // IllegalStateException; changes made outside a transaction stay in memory until the
            // next transaction writes them.
            E entity = type.getDeclaredConstructor().newInstance();
            add(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Deletes every object of a class. */
    public void delete(Class<? extends RealmObject> type) {
        lock.lock();
        try {
            List<RealmObject> table = tables.remove(type);
            if (table != null) {
                for (RealmObject entity : table) {
                    entity.realm = null;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> all(Class<E> type) {
        lock.lock();
        try {
            return new ArrayList<>((List<E>) (List<?>) tables.getOrDefault(type, new ArrayList<>()));
        } finally {
            lock.unlock();
        }
    }

    void remove(RealmObject entity) {
        lock.lock();
        try {
            List<RealmObject> table = tables.get(entity.getClass());
            if (table != null) {
                table.remove(entity);
            }
            entity.realm = null;
        } finally {
            lock.unlock();
        }
    }

    /** Adds the object and the unmanaged objects it refers to. */
    private void add(RealmObject entity) {
        lock.lock();
        try {
            if (entity.realm == this) {
                return;
            }
            entity.realm = this;
            tables.computeIfAbsent(entity.getClass(), c -> new ArrayList<>()).add(entity);
            for (RealmObject linked : links(entity)) {
                add(linked);
            }
        } finally {
            lock.unlock();
        }
    }

    private static List<RealmObject> links(RealmObject entity) {
        List<RealmObject> result = new ArrayList<>();
        for (Class<?> c = entity.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (RealmObject.class.isAssignableFrom(f.getType()) && !Modifier.isStatic(f.getModifiers())) {
                    try {
                        f.setAccessible(true);
                        RealmObject linked = (RealmObject) f.get(entity);
                        if (linked != null) {
                            result.add(linked);
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return result;
    }

    private void save() {
        Map<RealmObject, Boolean> linked = new IdentityHashMap<>();
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject entity : table) {
                for (RealmObject l : links(entity)) {
                    linked.put(l, true);
                }
            }
        }
        JsonObject root = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            JsonArray rows = new JsonArray();
            for (RealmObject entity : table.getValue()) {
                if (!linked.containsKey(entity)) {
                    // An object referred to by others is written only inside each referrer, so
                    // after a load every reference gets its own copy, unlike Realm, where all
                    // links share one object.
                    rows.add(gson.toJsonTree(entity));
                }
            }
            root.add(table.getKey().getName(), rows);
        }
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject entity : table) {
                entity.realm = null;
            }
        }
        tables.clear();
        if (!file.exists()) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> table : root.entrySet()) {
                Class<? extends RealmObject> type = (Class<? extends RealmObject>) Class.forName(table.getKey());
                tables.computeIfAbsent(type, c -> new ArrayList<>());
                for (JsonElement row : table.getValue().getAsJsonArray()) {
                    add(gson.fromJson(row, type));
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
