/*
 * Tests a path string and returns true or false, acting as a filter.
 */
package com.veltefen.baselib.utils.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
