/*
 * Per-app settings row that ObjectBox stores and looks up by package name.
 */
package com.peldevo.dslink.db;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class AppSetEntity {

    /**
     * Store id. It stays 0 until the first put, and put writes the assigned id back here.
     */
    public @Id long id;

    public String packageName;

    public int contrast;

    public int speed;

    /**
     * New rows start with mode 2, which AppSetDialog shows as its text tile.
     */
    public int mode = 2;

    public boolean effect;


    @Override
    public String toString() {
        return "AppSetEntity{" +
                "id=" + id +
                ", packageName='" + packageName + '\'' +
                ", contrast=" + contrast +
                ", speed=" + speed +
                ", mode=" + mode +
                ", effect=" + effect +
                '}';
    }
}
