/*
 * ObjectBox cursor that writes AppSetEntity fields into native storage in a single call.
 * AppSetEntity_ hands the nested Factory to ObjectBox, which uses it to build a cursor for each
 * transaction. Property ids are taken from AppSetEntity_, so the two files must agree.
 */
package com.peldevo.dslink.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/** 
 * Cursor for ObjectBox entity class AppSetEntity. 
 */
public final class AppSetEntityCursor extends Cursor<AppSetEntity> {
    /**
     * Property ids are cached once in static fields so each put can pass them straight to the
     * native call.
     */
    private final static AppSetEntity_.AppSetEntityIdGetter ID_GETTER = AppSetEntity_.__ID_GETTER;
    private final static int __ID_packageName = AppSetEntity_.packageName.id;
    private final static int __ID_contrast = AppSetEntity_.contrast.id;
    private final static int __ID_speed = AppSetEntity_.speed.id;
    private final static int __ID_mode = AppSetEntity_.mode.id;
    private final static int __ID_effect = AppSetEntity_.effect.id;

    public AppSetEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AppSetEntity_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(AppSetEntity entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(AppSetEntity entity) {
        String packageName = entity.packageName;
        // A null package name gets property id 0, so its string slot is passed as unused, like the
        // other string slots set to 0 and null.
        int __id1 = packageName != null ? __ID_packageName : 0;

        // A single native call takes every field at once. effect goes in as the int 1 or 0, and
        // the trailing zero slots are left unused.
        long __assignedId = collect313311(cursor,
                entity.id, 3,
                __id1, packageName, 0, null, 0, null, 0, null,
                __ID_contrast, entity.contrast,
                __ID_speed, entity.speed,
                __ID_mode, entity.mode,
                __ID_effect, entity.effect ? 1 : 0,
                0, 0, 0, 0, 0, 0.0f, 0, 0.0);
        // The id from the store is copied back into the entity, so a later put of the same object
        // updates that row instead of adding a new one.
        entity.id = __assignedId;
        return __assignedId;
    }



    @Internal
    static final class Factory implements CursorFactory<AppSetEntity> {
        @Override
        public Cursor<AppSetEntity> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            // Called by ObjectBox with the transaction and native handle that the new cursor will
            // work on.
            return new AppSetEntityCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
