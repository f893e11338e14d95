/*
 * Checks that CodeRandom builds each code from the prefix, a yyMMddHHmmss timestamp, the last IP
 * octet padded to three digits and a two-digit sequence. It also checks that codes stay unique
 * across batches and that a length which does not fit these parts is rejected.
 */
package com.calvatro.project.util;

import com.calvatro.util.net.IPUtils;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CodeRandomTest {

    @Test
    public void codesOfPrefixTimeIpAndSequence() {
        SimpleDateFormat time = new SimpleDateFormat("yyMMddHHmmss");
        String before = time.format(new Date());
        CodeRandom random = CodeRandom.getInstance("T9", 19);
        // A fresh batch needs no wait: a sleep would consume this pending interrupt.
        Thread.currentThread().interrupt();
        String[] codes = random.generate(3);
        // Thread.interrupted also clears the flag, so the larger batch below can still sleep
        // normally.
        assertTrue("a fresh batch needs no wait", Thread.interrupted());
        String ip = IPUtils.getAnyLocalIP();
        // Pads the last octet and keeps its last three digits: 7 gives 007, and 23 gives 0023,
        // then 023.
        String octet = "00" + ip.substring(ip.lastIndexOf('.') + 1);
        String code = codes[2];
        assertTrue(code, code.matches("T9\\d{12}" + octet.substring(octet.length() - 3) + "02"));
        // Characters 2 to 13 hold the timestamp. Fixed-width digits compare as text in time order,
        // so the timestamp must lie between the times read before and after.
        assertTrue(code.substring(2, 14).compareTo(before) >= 0 && code.substring(2, 14).compareTo(time.format(new Date())) <= 0);
        Set<String> all = new HashSet<>(Arrays.asList(codes));
        all.addAll(Arrays.asList(random.generate(150)));
        // The sequence has two digits, so at most 100 codes share one timestamp. Reaching 153
        // distinct codes requires the second batch to move past that timestamp.
        assertEquals(153, all.size());
        try {
            // 18 is one short of the 19 characters that 2 + 12 + 3 + 2 add up to.
            CodeRandom.getInstance("T9", 18).generate(1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
