/*
 * Supplies an input stream that can be opened, paired with its path string.
 */
package com.veltefen.baselib.utils.luban;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamProvider {
    InputStream open() throws IOException;

    String getPath();
}
