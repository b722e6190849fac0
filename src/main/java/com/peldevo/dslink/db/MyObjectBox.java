/*
 * Builds the ObjectBox model for AppSetEntity and returns a store builder registered with its
 * metadata. The ids here must match the Property ids in AppSetEntity_.
 */
package com.peldevo.dslink.db;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

  public static BoxStoreBuilder builder() {
    BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
builder.entity(AppSetEntity_.__INSTANCE);
    return builder;
  }
  
  private static byte[] getModel() {
    ModelBuilder modelBuilder = new ModelBuilder();
    // The last-used entity, index and relation ids, each with its unique id, set the highest ids
    // the model has assigned so far.
    modelBuilder.lastEntityId(1, 3788195306385857451L);
modelBuilder.lastIndexId(3, 3644161553660055205L);
modelBuilder.lastRelationId(0, 0L);
buildEntityAppSetEntity(modelBuilder);
    return modelBuilder.build();
  }

  private static void buildEntityAppSetEntity(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("AppSetEntity");
// lastPropertyId 6 matches effect, the property with the highest model id.
entityBuilder.id(1, 3788195306385857451L).lastPropertyId(6, 6735203561949628370L);
entityBuilder.flags(1);
entityBuilder.property("id", 6).id(1, 2032517922967921722L).flags(1);
// packageName is model property 5 and has index 3, the same index named in lastIndexId above.
entityBuilder.property("packageName", 9).id(5, 538738042831478547L).flags(2048).indexId(3, 3644161553660055205L);
entityBuilder.property("contrast", 5).id(2, 8387626930945315277L);
entityBuilder.property("speed", 5).id(3, 6066876236919194057L);
entityBuilder.property("mode", 5).id(4, 2479296123878199127L);
entityBuilder.property("effect", 1).id(6, 6735203561949628370L);
entityBuilder.entityDone();
  }
}
