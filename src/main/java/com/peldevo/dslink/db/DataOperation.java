/*
 * Generic contract for storing and removing values of type A.
 */
package com.peldevo.dslink.db;

public interface DataOperation<A> {

    ///插入
    void put(A info);
    ///删除
    void remove(A info);
}
