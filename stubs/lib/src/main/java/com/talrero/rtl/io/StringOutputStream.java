// Stand-in for the runtime library's string stream (com.talrero.rtl.io.StringOutputStream), which
// can't be had here: toString gives what was written (as ISO-8859-1, the encoding of
// Properties.store).
package com.talrero.rtl.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class StringOutputStream extends ByteArrayOutputStream {
    @Override
    public synchronized String toString() {
        return toString(StandardCharsets.ISO_8859_1);
    }
}
