package net.obdefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.obdefen.util.string.StringUtil;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void isNumberTakesDigitsOnly() {
        assertTrue(StringUtil.isNumber("1989"));
        assertFalse(StringUtil.isNumber(""));
        assertFalse(StringUtil.isNumber("19a"));
        assertFalse(StringUtil.isNumber("-1"));
        // Full-width digits do not count as a number.
        assertFalse(StringUtil.isNumber("１２"));
    }

    @Test
    public void trimUniTrimsAsciiAndIdeographicSpaces() {
        assertEquals("桐 紋", StringUtil.trimUni("\u3000 桐 紋\t\u3000"));
    }

    @Test
    public void encryptionPasswordIsSha256LowerHex() throws Exception {
        // The well-known SHA-256 of "abc", in lower-case hex.
        assertEquals("ba7636373b41d9e2f21ad155e806639ad2ece9a3b7841b1c721466f4d865d212", StringUtil.encryptionPassword("abc"));
    }
}
