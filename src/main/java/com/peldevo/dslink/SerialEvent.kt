/*
 * A mutable pair of a type string and an integer value.
 */
package com.peldevo.dslink

class SerialEvent (var type: String, var value:Int) {
}
