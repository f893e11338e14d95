/*
 * Runs JsonMapping.main with System.out redirected into a buffer, restoring the real stream in
 * finally even if main throws, and checks that the second printed line is the mapped sample JSON.
 */
package com.calvatro.project.component.api.mapping.util;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;

public class JsonMappingTest {

    @Test
    public void mainMapsItsSample() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            JsonMapping.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = buf.toString().trim().split("\\R");
        assertEquals("{\"x\":[{\"y\":{\"z\":123}},{\"y\":{\"z\":456}}]}", lines[1]);
    }
}
