/*
 * Checks that I18nText translates message codes by the current Spring locale, keeps unknown codes
 * as written, and trims parts while dropping blank or null ones. It also checks that MultiLangWord
 * picks its text at the moment it is read.
 */
package com.calvatro.project.util;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class I18nTextTest {

    @After
    public void reset() {
        // The locale is held per thread, so each test resets it to keep French from reaching the
        // next test.
        LocaleContextHolder.resetLocaleContext();
    }

    @Test
    public void translatesDottedCodesAndDropsBlanks() {
        assertEquals("Success no.such.key a.1 x", I18nText.of("code.ok", " ", null, "no.such.key", "a.1", I18nText.of(" x ")).toString());
        // The separator becomes its own space-joined part, which gives "a , Success".
        assertEquals("a , Success", I18nText.join(",", Arrays.asList("a", "code.ok")).toString());
        assertEquals("", I18nText.join(",").toString());
        LocaleContextHolder.setLocale(Locale.FRENCH);
        assertEquals("Succès", I18nText.i18n("code.ok"));
    }

    @Test
    public void multiLangWordByLocale() {
        CharSequence word = new I18nText.MultiLangWord("Order", "Commande");
        LocaleContextHolder.setLocale(Locale.US);
        assertEquals("Order", I18nText.of(word).toString());
        LocaleContextHolder.setLocale(Locale.FRENCH);
        // Read after the switch, the same word now gives the French text.
        assertEquals("Commande", word.toString());
    }
}
