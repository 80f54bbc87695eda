/*
 * Maps one file path string to another returned string.
 */
package com.veltefen.baselib.utils.luban;

public interface OnRenameListener {
    String rename(String filePath);
}
