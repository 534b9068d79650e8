/*
 * Byte-level text helpers: a hex digit table and parser, a writer that passes a ByteString to a
 * DataBuffer, and a UTF-8 scan that turns a code point index into a UTF-16 char index. The scan
 * reads a lead byte, uses its top bits to pick a one-, two-, three- or four-byte form, checks each
 * continuation byte, and decodes the value with XOR masks. Truncated, overlong, surrogate or
 * out-of-range forms, and control characters other than 10 and 13, end the scan with -1 unless the
 * target index was already reached.
 */
package bytes.util;

import checks.NullChecks;

import fileio.DataBuffer;

import okio.ByteString;

import units.UnitValue;

public abstract class Utf8Utils {
    public static final char[] getHexDigitChars() {
        return HEX_DIGIT_CHARS;
    }

    /**
     * Example: for the bytes of 'a', 'é' and an emoji outside the BMP, index 2 gives 2 and index 3
     * gives 4, since the emoji takes two chars.
     */
    public static final int codePointIndexToCharIndex(byte[] bytes, int codePointIndex) {
        return countCodePoints(bytes, codePointIndex);
    }

    public static final int hexDigitValue(char c) {
        return parseHexDigit(c);
    }

    // Walks the UTF-8 bytes and returns the number of UTF-16 chars before the
    // code point at codePointIndex; -1 for malformed sequences or control characters.
    private static final int countCodePoints(byte[] bytes, int codePointIndex) {
        int length = bytes.length;
        int index = 0;
        int charCount = 0;
        int codePoints = 0;
        while (index < length) {
            byte b0 = bytes[index];
            if (b0 >= 0) {
                int nextCodePoints = codePoints + 1;
                // The target is tested before the character is validated, so the answer is the
                // char count of everything before it.
                if (codePoints == codePointIndex) {
                    return charCount;
                }
                // Among controls 0..31 only newline and carriage return pass; 127 is rejected too.
                if (b0 != 10 && b0 != 13 && (b0 >= 0 && b0 < 32 || 127 <= b0 && b0 < 160) || b0 == 65533) {
                    return -1;
                }
                // A byte is always below 65536, so each one-byte character adds one char.
                charCount += b0 < 65536 ? 1 : 2;
                index++;
                // Consume a run of single-byte characters
                while (true) {
                    codePoints = nextCodePoints;
                    if (index >= length) {
                        break;
                    }
                    byte b1 = bytes[index];
                    // A negative byte starts a multi-byte form, which the outer loop handles.
                    if (b1 < 0) {
                        break;
                    }
                    index++;
                    nextCodePoints = codePoints + 1;
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    if (b1 != 10 && b1 != 13 && (b1 >= 0 && b1 < 32 || 127 <= b1 && b1 < 160) || b1 == 65533) {
                        return -1;
                    }
                    charCount += b1 < 65536 ? 1 : 2;
                }
                continue;
            }
            int nextCodePoints;
            // Arithmetic shift of the signed byte: lead bits 110 give -2.
            if (b0 >> 5 == -2) {
                int end = index + 1;
                if (length <= end) {
                    // On truncated or malformed input the target index can still be answered if
                    // the scan has already reached it.
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                byte b1 = bytes[end];
                if ((b1 & 0xc0) != 128) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                // Example: C3 A9 is b0 -61 and b1 -87; the XOR with 0xf80 cancels the prefix and
                // sign-extension bits, giving 0xE9.
                int codePoint = b1 ^ 0xf80 ^ b0 << 6;
                // A value under 128 fits in one byte, so this form is overlong.
                if (codePoint < 128) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                nextCodePoints = codePoints + 1;
                if (codePoints == codePointIndex) {
                    return charCount;
                }
                // Two-byte values 128..159 are the C1 controls and are rejected here.
                if (codePoint != 10 && codePoint != 13 && (codePoint >= 0 && codePoint < 32 || 127 <= codePoint && codePoint < 160) || codePoint == 65533) {
                    return -1;
                }
                charCount += codePoint < 65536 ? 1 : 2;
                UnitValue unit = UnitValue.INSTANCE;
                index += 2;
            } else if (b0 >> 4 == -2) {
                int end = index + 2;
                if (length <= end) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                byte b1 = bytes[index + 1];
                if ((b1 & 0xc0) != 128) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                byte b2 = bytes[end];
                if ((b2 & 0xc0) != 128) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                // Example: E2 82 AC decodes to 0x20AC, the constant cancelling the prefix and
                // sign-extension bits.
                int codePoint = b1 << 6 ^ (0xfffe1f80 ^ b2) ^ b0 << 12;
                // A value under 2048 fits in two bytes, so this form is overlong.
                if (codePoint < 2048) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                // 55296..57343 is the UTF-16 surrogate range, which UTF-8 may not encode.
                if (55296 <= codePoint && codePoint < 57344) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                nextCodePoints = codePoints + 1;
                if (codePoints == codePointIndex) {
                    return charCount;
                }
                if (codePoint != 10 && codePoint != 13 && (codePoint >= 0 && codePoint < 32 || 127 <= codePoint && codePoint < 160) || codePoint == 65533) {
                    return -1;
                }
                charCount += codePoint < 65536 ? 1 : 2;
                UnitValue unit = UnitValue.INSTANCE;
                index += 3;
            } else {
                // Only lead bits 11110 remain valid; continuation bytes and bytes 0xF8 and above
                // end here.
                if (b0 >> 3 != -2) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                int end = index + 3;
                if (length <= end) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                byte b1 = bytes[index + 1];
                if ((b1 & 0xc0) != 128) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                byte b2 = bytes[index + 2];
                if ((b2 & 0xc0) != 128) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                byte b3 = bytes[end];
                if ((b3 & 0xc0) != 128) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                int codePoint = b3 ^ 0x381f80 ^ b2 << 6 ^ b1 << 12 ^ b0 << 18;
                // 1114111 is U+10FFFF, the highest code point.
                if (codePoint > 1114111) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                if (55296 <= codePoint && codePoint < 57344) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                // A value under 65536 fits in three bytes, so this form is overlong.
                if (codePoint < 65536) {
                    if (codePoints == codePointIndex) {
                        return charCount;
                    }
                    return -1;
                }
                nextCodePoints = codePoints + 1;
                if (codePoints == codePointIndex) {
                    return charCount;
                }
                if (codePoint != 10 && codePoint != 13 && (codePoint >= 0 && codePoint < 32 || 127 <= codePoint && codePoint < 160) || codePoint == 65533) {
                    return -1;
                }
                // The value is at least 65536 here, so it counts as two chars, a surrogate pair.
                charCount += codePoint < 65536 ? 1 : 2;
                UnitValue unit = UnitValue.INSTANCE;
                index += 4;
            }
            codePoints = nextCodePoints;
        }
        // Once all bytes are read, this is the total char count, also returned when codePointIndex
        // equals or exceeds the number of code points.
        return charCount;
    }

    /**
     * Hands offset and byteCount to buffer.write unchanged, with no range check here.
     */
    public static final void writeByteStringHex(ByteString byteString, DataBuffer buffer, int offset, int byteCount) {
        NullChecks.checkParameter(byteString, "<this>");
        NullChecks.checkParameter(buffer, "buffer");
        buffer.write(byteString.l(), offset, byteCount);
    }

    private static final int parseHexDigit(char c) {
        // ':' follows '9', and 'g' and 'G' follow 'f' and 'F', so each test is a half-open range.
        if (!('0' <= c ? c < ':' : false)) {
            if (!('a' <= c ? c < 'g' : false)) {
                if (!('A' <= c ? c < 'G' : false)) {
                    throw new IllegalArgumentException("Unexpected hex digit: " + c);
                }
                // 'A' is 65, so 'A' gives 10 and 'F' gives 15.
                int n = c - 55;
                return n;
            }
            // 'a' is 97, so 'a' gives 10 and 'f' gives 15.
            int n = c - 87;
            return n;
        }
        // '0' is 48, so '7' gives 7.
        int n = c - 48;
        return n;
    }

    private static final char[] HEX_DIGIT_CHARS;

    static {
        HEX_DIGIT_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }
}
