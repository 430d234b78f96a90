package com.elberio.qmdg.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the login, register and money screens rest on, and the time formats of every list. */
public class UtilRulesTest {

    @Test
    public void phoneAndPasswordFormats() {
        assertTrue(REUtil.isMobileNum("13800000001"));
        assertFalse(REUtil.isMobileNum("1380000000"));
        assertFalse(REUtil.isMobileNum("23800000001"));
        assertFalse(REUtil.isMobileNum("1380000000a"));
        assertTrue(REUtil.isMobilePassword("abc123"));
        assertFalse(REUtil.isMobilePassword("abc12"));
        assertFalse(REUtil.isMobilePassword("abc 123"));
        assertFalse(REUtil.isMobilePassword("12345678901234567"));
    }

    @Test
    public void passwordDigestIsTheServersLowercaseHexMd5() {
        assertEquals("7511f2168381366e516e05d57d4cc647", MD5Util.GetMD5Code("123456" + "qmdg"));
    }

    @Test
    public void timestampsAreSecondsInTheDevicesZone() {
        // the build runs the app's JVM in Asia/Shanghai, as the server
        int t = 1700000000; // 2023-11-15 06:13:20 in Shanghai
        assertEquals("2023-11-15 06:13", DateUtil.timestampToString(t));
        assertEquals("2023年11月15日", DateUtil.timestampToString(t, "yyyy年MM月dd日"));
        assertEquals("11.15 06:13", DateUtil.timestampToString(t, "MM.dd HH:mm"));
    }
}
