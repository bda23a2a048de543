package com.talrero.sc.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import org.junit.Test;

public class ConsoleTest {

    private static String read(String typed) throws Exception {
        InputStream in = System.in;
        try {
            System.setIn(new ByteArrayInputStream(typed.getBytes("ISO-8859-1")));
            return new Console().readLine("pw: ", null).toString();
        } finally {
            System.setIn(in);
        }
    }

    @Test
    public void lineEndsAtNewlineOrEndOfInputWithDeleteApplied() throws Exception {
        assertEquals("ac", read("ab\u007fc\nrest"));
        assertEquals("xy", read("xy"));
        assertEquals("", read("\u007f\r"));
    }
}
