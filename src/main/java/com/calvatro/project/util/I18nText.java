/*
 * Builds display text from pieces that are translated only when toString runs. A piece that looks
 * like a dotted message code is looked up through Messages; any other piece is used as written.
 * Pieces are trimmed, blank ones are dropped, and the rest are joined with single spaces.
 * MultiLangWord picks an English or other string by the current Spring locale.
 */
package com.calvatro.project.util;

import com.calvatro.project.message.Messages;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.i18n.LocaleContextHolder;

public class I18nText implements EveryThingIsCharSequence {
    private final CharSequence[] words;

    public I18nText(CharSequence... words) {
        // Only the array must be non-null; null entries are skipped in toString.
        Objects.requireNonNull(words);
        this.words = words;
    }

    public static I18nText of(CharSequence ... words) {
        return new I18nText(words);
    }

    @Override
    public String toString() {
        // For example, of("a.b", "  ", "x") gives the message for a.b, or "a.b" itself, followed
        // by " x"; the blank piece is dropped.
        return String.join(" ", Stream.of(words).filter(Objects::nonNull).map(I18nText::i18n).map(String::trim)
            .filter(s -> s.length() > 0)
            .collect(Collectors.toList()));
    }

    public static I18nText join(CharSequence delimiter, Stream<? extends CharSequence> words) {

        // Delimiter and word are interleaved, and skip(1) drops the leading delimiter: "a","b"
        // with "," becomes "a",",","b", which prints as "a , b". A whitespace-only delimiter
        // vanishes after trimming.
        return of(words.flatMap(w -> Stream.of(delimiter, w)).skip(1).collect(Collectors.toList()).toArray(new CharSequence[0]));
    }

    public static I18nText join(CharSequence delimiter, Collection<? extends CharSequence> words) {
        // A null collection gives empty text.
        return join(delimiter, (words != null ? words.stream() : Stream.empty()));
    }

    public static I18nText join(CharSequence delimiter, CharSequence ... words) {
        return join(delimiter, Stream.of(words));
    }

    /**
     * Matches two or more dot-separated runs of letters, underscores or hyphens, such as
     * "user.name"; "hello" or "v1.2" do not match.
     */
    private static final Pattern I18N_CODE = Pattern.compile("[a-zA-Z_\\-]+(\\.[a-zA-Z_\\-]+)+");
    public static String i18n(CharSequence word) {
        if (word == null) {
            return "";
        } else if (word instanceof I18nText) {
            return word.toString();
        } else if (word.length() >= 3 && I18N_CODE.matcher(word).matches()) {
            try {
                String ret = Messages.getMsg(word.toString());
                if (ret != null && ret.length() > 0) {
                    return ret;
                }
            } catch (Exception ignored) {}
        }
        return word.toString();
    }

    public static class MultiLangWord implements EveryThingIsCharSequence {
        private CharSequence eng;
        private CharSequence other;

        public MultiLangWord(CharSequence english, CharSequence otherLang) {
            this.eng = english;
            this.other = otherLang;
        }

        @Override
        public String toString() {
            try {
                // Only the language is compared, so any English locale picks eng; if anything
                // throws, such as a null other, eng is used.
                if (Locale.ENGLISH.getLanguage().equals(LocaleContextHolder.getLocale().getLanguage())) {
                    return eng.toString();
                } else {
                    return other.toString();
                }
            } catch (Exception e) {
                return eng.toString();
            }
        }


    }

}
