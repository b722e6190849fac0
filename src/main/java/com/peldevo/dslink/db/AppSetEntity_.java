/*
 * Static metadata that ObjectBox reads to map AppSetEntity: its names, its entity id, one Property
 * per field, an id getter and a cursor factory. Queries such as the packageName filter in
 * AppSetDbUtil are built from these Property fields. The cursor reads property ids from them, and
 * the model ids given here must match those declared in MyObjectBox.
 */
package com.peldevo.dslink.db;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class AppSetEntity_ implements EntityInfo<AppSetEntity> {

  public static final String __DB_NAME = "AppSetEntity";

  public static final int __ENTITY_ID = 1;

  public static final String __ENTITY_NAME = "AppSetEntity";

  public static final Class<AppSetEntity> __ENTITY_CLASS = AppSetEntity.class;

  @Internal
  public static final CursorFactory<AppSetEntity> __CURSOR_FACTORY = new AppSetEntityCursor.Factory();

  @Internal
  static final AppSetEntityIdGetter __ID_GETTER = new AppSetEntityIdGetter();

  public static final AppSetEntity_ __INSTANCE = new AppSetEntity_();

  // Properties must be initialized after __INSTANCE, which they reference
  public static final Property<AppSetEntity> id =
      new Property<>(__INSTANCE, 0, 1, long.class, "id", true,	"id");
  /**
   * The second argument is the field's position among the properties and the third is its model
   * id. packageName is at position 1 but has model id 5, matching id(5, ...) in MyObjectBox.
   */
  public static final Property<AppSetEntity> packageName =
      new Property<>(__INSTANCE, 1, 5, String.class, "packageName");
  public static final Property<AppSetEntity> contrast =
      new Property<>(__INSTANCE, 2, 2, int.class, "contrast");
  public static final Property<AppSetEntity> speed =
      new Property<>(__INSTANCE, 3, 3, int.class, "speed");
  public static final Property<AppSetEntity> mode =
      new Property<>(__INSTANCE, 4, 4, int.class, "mode");
  /**
   * effect is at position 5 with model id 6, the highest property id and the last one declared in
   * MyObjectBox.
   */
  public static final Property<AppSetEntity> effect =
      new Property<>(__INSTANCE, 5, 6, boolean.class, "effect");

  /**
   * Listed in the same order as the positions 0 to 5 given to each Property above.
   */
  @SuppressWarnings("unchecked")
  public static final Property<AppSetEntity>[] __ALL_PROPERTIES = new Property[]{
          id,
          packageName,
          contrast,
          speed,
          mode,
          effect
  };
  /**
   * id is the key property that getIdProperty returns to ObjectBox.
   */
  public static final Property<AppSetEntity> __ID_PROPERTY = id;

  @Override
  public Class<AppSetEntity> getEntityClass() {
        return __ENTITY_CLASS;
    }

  @Override
  public Property<AppSetEntity>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

  @Override
  public Property<AppSetEntity> getIdProperty() {
        return __ID_PROPERTY;
    }

  @Override
  public IdGetter<AppSetEntity> getIdGetter() {
        return __ID_GETTER;
    }

  @Override
  public CursorFactory<AppSetEntity> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

  @Override
  public String getDbName() {
        // Returns a literal, so it has to stay equal to __DB_NAME.
        return "AppSetEntity";
    }
 
 /**
  * Reads the public id field directly. AppSetEntityCursor uses this through __ID_GETTER to find an
  * entity's row.
  */
 @Internal
  static final class AppSetEntityIdGetter implements IdGetter<AppSetEntity> {
      @Override
      public long getId(AppSetEntity object) {
          return object.id;
      }
  }
 

  @Override
  public int getEntityId() {
        // Returns a literal that has to stay equal to __ENTITY_ID and to the entity id 1 in
        // MyObjectBox.
        return 1;
    }

  @Override
  public String getEntityName() {
        return "AppSetEntity";
    }

 }
