/*
 * Static helpers for storing, removing, looking up and clearing AppSetEntity rows in one shared
 * ObjectBox box.
 */
package com.peldevo.dslink.db;

import io.objectbox.Box;
import io.objectbox.query.Query;

public class AppSetDbUtil {
  private final static String TAG = "AppSetDbUtil";


  /**
   * Opened when the class loads, so ObjectBox.get() must already return a ready store before any
   * method here is first used.
   */
  static Box<AppSetEntity> appSetEntityBox = ObjectBox.get().boxFor(AppSetEntity.class);

  ///插入
  public static void put(AppSetEntity info) {

    appSetEntityBox.put(info);

  }

  ///删除
  public static void remove(AppSetEntity info) {
    appSetEntityBox.remove(info);

  }

  ///查询
  public static AppSetEntity query(String packageName) {

    // Builds a new query on each call and closes it after findFirst. The result is null when no
    // row has this package name.
    Query<AppSetEntity> appSetEntityQuery = appSetEntityBox.query(AppSetEntity_.packageName.equal(packageName)).order(AppSetEntity_.packageName).build();
    AppSetEntity appSetEntity = appSetEntityQuery.findFirst();
    appSetEntityQuery.close();
    return appSetEntity;

  }

  ///删除全部
  public static void removeAll(){
    appSetEntityBox.removeAll();
  }

}
