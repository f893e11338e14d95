/*
 * Checks that ProjectObjectMapper writes a Date in the yyyy-MM-dd HH:mm:ss pattern, reads that
 * pattern as well as ISO-8601 text and epoch milliseconds, and ignores unknown properties by
 * default; its feature setters are then shown to switch timestamp output and unknown-property
 * failure on and off.
 */
package com.calvatro.project.component.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ProjectObjectMapperTest {

    public static class Stamp {
        public Date at;
    }

    /**
     * JUnit 4 creates a new instance per test method, so feature changes made in one test do not
     * carry over to another.
     */
    private final ProjectObjectMapper mapper = new ProjectObjectMapper();
    /**
     * fmt works in the JVM default time zone, so the first round trip expects the mapper to format
     * and parse plain dates in that zone too.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Date read(String json) throws Exception {
        // Single quotes become double quotes so the JSON literals need no escapes.
        return mapper.readValue(json.replace('\'', '"'), Stamp.class).at;
    }

    @Test
    public void datesWrittenAndReadAsProjectFormat() throws Exception {
        Date d = fmt.parse("2024-05-06 07:08:09");
        Stamp s = new Stamp();
        s.at = d;
        assertEquals("{\"at\":\"2024-05-06 07:08:09\"}", mapper.writeValueAsString(s));
        assertEquals(d, read("{'at':'2024-05-06 07:08:09','other':1}"));
        assertEquals(new Date(1714979289000L), read("{'at':'2024-05-06T07:08:09.000Z'}"));
        assertEquals(new Date(1714979289000L), read("{'at':1714979289000}"));
    }

    @Test
    public void featureSetters() throws Exception {
        Stamp s = new Stamp();
        s.at = new Date(5);
        // With WRITE_DATES_AS_TIMESTAMPS the Date of 5 ms is written as the number 5.
        mapper.setWithSerializationFeatures(new SerializationFeature[]{SerializationFeature.WRITE_DATES_AS_TIMESTAMPS});
        assertEquals("{\"at\":5}", mapper.writeValueAsString(s));
        mapper.setWithoutSerializationFeatures(new SerializationFeature[]{SerializationFeature.WRITE_DATES_AS_TIMESTAMPS});
        assertEquals("{\"at\":\"" + fmt.format(s.at) + "\"}", mapper.writeValueAsString(s));
        mapper.setWithDeserializationFeatures(new DeserializationFeature[]{DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES});
        try {
            read("{'other':1}");
            fail();
        } catch (UnrecognizedPropertyException expected) {
        }
        mapper.setWithoutDeserializationFeatures(new DeserializationFeature[]{DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES});
        read("{'other':1}");
    }
}
