/*
 * Four value kinds, for strings, integers, booleans and real numbers.
 */
package com.lordaren.els.model;

public enum Type {

    STRING,
    INTEGRAL,
    BOOLEAN,
    REAL
}
