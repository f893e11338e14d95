/*
 * Hands out batches of code strings, each built from the prefix, a 12-digit yyMMddHHmmss
 * timestamp, the last IPv4 octet padded to three digits, and a zero-padded counter. One instance
 * is kept per prefix and length pair. generate serves codes from a cached block and refills it
 * when it runs out. Before a refill, the code sleeps one second if the previous block was built
 * less than a second ago, so each block is stamped with a later second. generate is synchronized,
 * so the cache and position fields are changed by one thread at a time per instance.
 */
package com.calvatro.project.util;

import com.google.common.util.concurrent.Uninterruptibles;
import com.calvatro.util.date.DateUtils;
import com.calvatro.util.net.IPUtils;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.util.Assert;

/**
 * 编号生成器
 */
public class CodeRandom {
    /**
     * Caps codes per block: with four or more counter digits a block holds counters 0000 to 9999.
     */
    private static final int MAX_SIZE = 10000;
    /**
     * Keyed by prefix and length, so callers with the same settings share one cache and one sleep
     * guard.
     */
    private static final ConcurrentMap<String, CodeRandom> INST_MAP = new ConcurrentHashMap<>();

    public static CodeRandom getInstance(int length) {
        return getInstance("", length);
    }

    public static CodeRandom getInstance(String prefix, int length) {
        // For example, prefix "OD" with length 20 gives key "OD#20"; computeIfAbsent builds at
        // most one instance per key.
        String key = prefix + "#" + length;
        return INST_MAP.computeIfAbsent(key, k -> new CodeRandom(prefix, length));
    }

    private String prefix;
    private int length;

    //cache
    private volatile String[] cached;
    /**
     * Number of codes in cached; lastSize minus lastPos is what is left, and both are 0 before the
     * first refill.
     */
    private volatile int lastSize;
    private volatile int lastPos;

    /**
     * Time in milliseconds of the last refill, 0 until the first one; read by checkAndSleep.
     */
    private AtomicLong lastGenerateTime = new AtomicLong();

    private CodeRandom(String prefix, int length) {
        this.prefix = prefix;
        this.length = length;
    }

    /**
     * May span several blocks. For example, with blocks of 10000 and lastPos 9990, a request for
     * 25 copies 10 old codes, refills, then takes 15, leaving lastPos at 15. Size 0 returns an
     * empty array but still refills an empty cache.
     */
    public synchronized String[] generate(int size) {
        String[] result = new String[size];
        int pos = 0;
        int remain = size;
        do {
            int lastRemain = lastSize - lastPos;
            if (lastRemain == 0) {
                //first time or cache used up
                doGenerateAndCache(prefix, length);
                lastRemain = lastSize;
            }
            //if not enough, then gen again
            if (remain > lastRemain) {
                System.arraycopy(cached, lastPos, result, pos, lastRemain);
                pos += lastRemain;
                remain -= lastRemain;
                doGenerateAndCache(prefix, length);
            } else {
                System.arraycopy(cached, lastPos, result, pos, remain);
                // Advancing lastPos lets the next call continue where this one stopped.
                lastPos += remain;
                remain = 0;
            }
        } while (remain > 0);
        return result;
    }

    /**
     * uid = 前缀 + 年月日时分秒 + IP地址后3位 + 随机数
     *                 12          3       N
     * @param prefix
     * @param length
     */
    private void doGenerateAndCache(String prefix, int length) {
        // The sleep comes before the clock is read, so timePart reflects the time after waking.
        checkAndSleep();
        int numberPart = length - prefix.length();
        // At least 17 characters after the prefix: 12 for time, 3 for the octet and at least 2
        // counter digits, giving 100 codes per block.
        Assert.isTrue(numberPart > 16, "生成编码至少" + (numberPart + prefix.length()) + "位以上");

        String ipPart = getIp();
        String timePart = DateUtils.date2Str(new Date(), "yyMMddHHmmss");
        int randomPartLength = numberPart - ipPart.length() - timePart.length();
        // For 3 counter digits this gives 1000; for 10 or more the double exceeds int range, the
        // cast yields Integer.MAX_VALUE, and the cap below brings it to 10000.
        int maxRandomSize = (int) Math.pow(10, randomPartLength);
        if(maxRandomSize > MAX_SIZE) {
            maxRandomSize = MAX_SIZE;
        }
        String codePrefix = prefix + timePart + ipPart;
        cached = doGenerate(codePrefix, randomPartLength, maxRandomSize);
        lastSize = maxRandomSize;
        lastPos = 0;
    }

    private String[] doGenerate(String codePrefix, int randomPartLength, int size) {
        String[] randomParts = getRandomParts(size, randomPartLength, size);
        String[] codes = new String[size];
        for (int i = 0; i < size; i ++) {
            codes[i] = codePrefix + randomParts[i];
        }
        return codes;
    }

    /**
     * 从0开始，到最大值
     */
    private String[] getRandomParts(int size, int randomPartLength, int maxRandomSize) {
        // The counter restarts at 0 for each block, so codes from different blocks differ only by
        // their timestamp part.
        int random = 0;
        String[] codes = new String[size];
        for (int i = 0; i < size; i ++) {
            int r =random ++;
            // For example, counter 7 with 3 digits becomes "007".
            String randomPart = padding(r + "", "0", randomPartLength);
            codes[i] = randomPart;
        }
        lastGenerateTime.set(System.currentTimeMillis());
        return codes;
    }

    /**
     * 如果1s 内已经生成过一次，则sleep
     * @return true 休眠
     */
    private boolean checkAndSleep() {
        Long now = System.currentTimeMillis();
        long _lastGeneratorTime = lastGenerateTime.get();
        // Skipped before the first refill, when the time is still 0; otherwise it sleeps the full
        // 1000 ms, however much of the second is left.
        if (_lastGeneratorTime != 0 && now - _lastGeneratorTime < 1000) {
            try {
                // Guava keeps sleeping through interrupts and restores the interrupt flag
                // afterwards.
                Uninterruptibles.sleepUninterruptibly(1000, TimeUnit.MILLISECONDS);
                System.out.println("woke up");
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Left-pads s with the pad string until it reaches length; a longer s is returned unchanged.
     */
    private String padding(String s, String padding, int length) {
        StringBuilder buff = new StringBuilder();
        for (int i = s.length(); i < length; i ++) {
            buff.append(padding);
        }
        buff.append(s);
        return buff.toString();
    }

    /**
     * Shared by all instances and looked up on first use.
     */
    private volatile static String LOCAL_IP = null;

    private String getIp() {
        if (LOCAL_IP == null) {
            LOCAL_IP = IPUtils.getAnyLocalIP();
        }
        String localIp = LOCAL_IP;
        // Keeps the text after the last dot; octet "5" becomes "005" and "42" becomes "042", and
        // three-digit octets pass through.
        String lastOctet = localIp.substring(localIp.lastIndexOf(".") + 1);
        if (lastOctet.length() == 1) {
            return "00" + lastOctet;
        }
        if (lastOctet.length() == 2) {
            return "0" + lastOctet;
        }
        return lastOctet;
    }

}
