/*
 * Decodes a byte string into a Java String, turning each text byte into one char. decodeBytes
 * looks only at the first byte. From 0x20 up, the whole array, first byte included, goes through
 * decodeLatin. Below 0x20 that byte is dropped, and it picks which per-script decode method
 * handles the remaining bytes, or a plain unsigned-byte-to-char copy when no case matches. Each
 * decode method is a static switch on the unsigned byte value: it returns a replacement code point
 * for the bytes it lists and the byte's own value for every other byte. No fields exist, so calls
 * share no state and can be made in any order.
 */
package com.teltafen.exoplayer.channelparser;

/**
 * No constructor is declared and every method is static, so callers use the class name directly,
 * for example LanguageCodes.decodeBytes(data), and each decode method can also be called on a
 * single byte.
 */
public class LanguageCodes
{
    /**
     * The caller must pass a non-null array with at least one element, because bytes[0] is read
     * before any length check, so an empty array throws ArrayIndexOutOfBoundsException. The result
     * has one char per input byte on the table-free path and one fewer on the selector paths. A
     * one-byte array such as {0x05} therefore returns an empty String. The result is never null.
     */
    public static String decodeBytes(byte[] bytes) {
        // Starts empty and grows by one char per decoded byte, since each += builds a new String
        // holding the old text plus the next char.
        String returnValue = "";
        // Java bytes are signed, so bytes[0] is widened with & 0xff to run from 0 to 255 and the
        // upper bound is always met. A first byte from 0x20 to 0xFF takes this path. For example,
        // {0x41, 0x42} gives "AB" here.
        if ((bytes[0] & 0xff) >= 0x20 && (bytes[0] & 0xff) <= 0xff) { // no table selector, use the default Latin table
            // The first byte is text here, not a selector, so the loop starts at index 0 and
            // decodes it like the rest. For example, {0x20, 0xA4} gives a space followed by
            // U+20AC.
            for (byte b : bytes) {
                // Because returnValue is a String, += with the char from decodeLatin appends that
                // character; it does not add its numeric value.
                returnValue += decodeLatin(b);
            }
         }
        else {
            // The flag starts true once per call and is cleared on the first pass of whichever
            // loop runs. So exactly the element at index 0 is skipped, and only one case runs per
            // call.
            boolean fontSpecifier = true; // drop the font specifier code
            // Only a first byte below 0x20 reaches the switch, and only selectors 1 to 7 and 9 to
            // 11 reach a table. Selector 8 has no case and falls to the default branch, as do 0
            // and 0x0C to 0x1F.
            switch(bytes[0]) {
                // Example: {0x01, 0xB0, 0xD0} drops 0x01, then decodeCyrillic turns 0xB0 into
                // U+0410 and 0xD0 into U+0430, giving a two-char String.
                case 1: // select ISO/IEC 8859-5 Cyrillic alphabet
                    for (byte b : bytes) {
                        // The first pass only clears the flag and appends nothing. Every later
                        // pass goes to the else branch.
                        if (fontSpecifier) {
                            fontSpecifier = false;
                        } else {
                            returnValue += decodeCyrillic(b);
                        }
                    }
                    // Without this break, control would fall into case 2 and append the same bytes
                    // a second time through another table. Every case needs its own break, except
                    // default, which comes last.
                    break;
                // Example: {0x02, 0xC7} gives the single char U+0627, because decodeArabic adds
                // 0x560 to 0xC7.
                case 2: // select ISO/IEC 8859-6 Arabic alphabet
                    for (byte b : bytes) {
                        if (fontSpecifier) {
                            fontSpecifier = false;
                        } else {
                            returnValue += decodeArabic(b);
                        }
                    }
                    break;
                // Example: {0x03, 0xC1} gives U+0391, because decodeGreek maps 0xC1 to 0xC1 +
                // 0x2D0.
                case 3: // select ISO/IEC 8859-7 Greek alphabet
                    for (byte b : bytes) {
                        if (fontSpecifier) {
                            fontSpecifier = false;
                        } else {
                            returnValue += decodeGreek(b);
                        }
                    }
                    break;
                // Example: {0x04, 0xE0, 0x41} gives U+05D0 then 'A'. Bytes that decodeHebrew does
                // not list, such as 0x41, keep their own value.
                case 4: // select ISO/IEC 8859-8 Hebrew alphabet
                    for (byte b : bytes) {
                        if (fontSpecifier) {
                            fontSpecifier = false;
                        } else {
                            returnValue += decodeHebrew(b);
                        }
                    }
                    break;
                // Example: {0x05, 0xDD, 0xFD} gives U+0130 then U+0131. Only eight bytes differ
                // from their own value in decodeTurkish.
                case 5: // select Turkish alphabet
                    for (byte b : bytes) {
                        if (fontSpecifier) {
                            fontSpecifier = false;
                        } else {
                            returnValue += decodeTurkish(b);
                        }
                    }
                    break;
                // Example: {0x06, 0xA1, 0xB1} gives U+0104 then U+0105 through decodeNordic.
                case 6: // select ISO/IEC 8859-10 Nordic alphabet
                    for (byte b : bytes) {
                        if (fontSpecifier) {
                            fontSpecifier = false;
                        } else {
                            returnValue += decodeNordic(b);
                        }
                    }
                    break;
                // Example: {0x07, 0xA1} gives U+0E01, because decodeThai adds 0xD60 to 0xA1.
                case 7: // select ISO/IEC 8859-11 Thai alphabet
                    for (byte b : bytes) {
                        if (fontSpecifier) {
                            fontSpecifier = false;
                        } else {
                            returnValue += decodeThai(b);
                        }
                    }
                    break;
                // Example: {0x09, 0xC0, 0xE0} gives U+0104 then U+0105 through decodeBaltic.
                case 9: // select ISO/IEC 8859-13 Baltic alphabet
                    for (byte b : bytes) {
                        if (fontSpecifier) {
                            fontSpecifier = false;
                        } else {
                            returnValue += decodeBaltic(b);
                        }
                    }
                    break;
                // Example: {0x0A, 0xA1} gives U+1E02 through decodeCeltic.
                case 10: // select ISO/IEC 8859-14 Celtic alphabet
                    for (byte b : bytes) {
                        if (fontSpecifier) {
                            fontSpecifier = false;
                        } else {
                            returnValue += decodeCeltic(b);
                        }
                    }
                    break;
                // Example: {0x0B, 0xA4, 0x41} gives U+20AC then 'A' through decodeWestern.
                case 11: // select ISO/IEC 8859-15 Western European alphabet with Euro glyphs
                    for (byte b : bytes) {
                        if (fontSpecifier) {
                            fontSpecifier = false;
                        } else {
                            returnValue += decodeWestern(b);
                        }
                    }
                    break;
                // Example: {0x08, 0xE9} drops 0x08 and gives the single char U+00E9, since no
                // table is applied here.
                default: // unknown selector: strip it and keep the remaining bytes as raw characters
                    for (byte b : bytes) {
                        if (fontSpecifier) {
                            fontSpecifier = false;
                        } else {
                            // The mask matters because Java bytes are signed. Byte 0xE9 is -23,
                            // and (char)-23 would be U+FFE9, while (char)(0xE9) is U+00E9.
                            returnValue += (char)(b & 0xff);
                        }
                    }
            }
        }
        // On the selector paths with a single-element input, no loop pass appends anything, so
        // this returns the empty starting String.
        return returnValue;
    }

    /**
     * Maps one byte to one char. Bytes 0x00 to 0xA3 and every unlisted higher byte come back with
     * their own value, for example 0x41 as 'A'. Only the listed bytes from 0xA4 to 0xFF are
     * replaced.
     */
    public static char decodeLatin(byte b) {
        char returnValue;
        // The case labels are int values from 0xa4 up. Without the mask, byte 0xA4 would switch as
        // -92, match no label, and fall to the default branch.
        switch(b & 0xff) {
            // Example: 0xA4 returns U+20AC, not U+00A4. That code point is produced instead by
            // 0xA8 two lines down.
            case 0xa4: returnValue = 0x20AC; break;
            case 0xa8: returnValue = 0x00A4; break;
            case 0xa9: returnValue = 0x2018; break;
            case 0xaa: returnValue = 0x201C; break;
            case 0xac: returnValue = 0x2190; break;
            case 0xad: returnValue = 0x2191; break;
            case 0xae: returnValue = 0x2192; break;
            case 0xaf: returnValue = 0x2193; break;
            case 0xb4: returnValue = 0x00D7; break;
            case 0xb8: returnValue = 0x00F7; break;
            case 0xb9: returnValue = 0x2019; break;
            case 0xba: returnValue = 0x201D; break;
            // Bytes 0xC1 to 0xCF that are listed give combining marks from the U+0300 block. Each
            // mark is emitted at its byte's own position in the output: the code does not move it
            // after the next byte. The unlisted 0xC9 and 0xCC come back as U+00C9 and U+00CC.
            case 0xc1: returnValue = 0x0300; break;
            case 0xc2: returnValue = 0x0301; break;
            case 0xc3: returnValue = 0x0302; break;
            case 0xc4: returnValue = 0x0303; break;
            case 0xc5: returnValue = 0x0304; break;
            case 0xc6: returnValue = 0x0306; break;
            case 0xc7: returnValue = 0x0307; break;
            case 0xc8: returnValue = 0x0308; break;
            case 0xca: returnValue = 0x030a; break;
            case 0xcb: returnValue = 0x0327; break;
            case 0xcd: returnValue = 0x030b; break;
            case 0xce: returnValue = 0x0328; break;
            case 0xcf: returnValue = 0x030c; break;
            // From here to 0xFF every byte is listed, so no byte in 0xD0 to 0xFF keeps its own
            // value except through an explicit case. For example, 0xE8 returns U+0141.
            case 0xd0: returnValue = 0x2015; break;
            case 0xd1: returnValue = 0x00B9; break;
            case 0xd2: returnValue = 0x00AE; break;
            case 0xd3: returnValue = 0x00A9; break;
            case 0xd4: returnValue = 0x2122; break;
            case 0xd5: returnValue = 0x266A; break;
            case 0xd6: returnValue = 0x00AC; break;
            case 0xd7: returnValue = 0x00A6; break;
            case 0xdc: returnValue = 0x215B; break;
            case 0xdd: returnValue = 0x215C; break;
            case 0xde: returnValue = 0x215D; break;
            case 0xdf: returnValue = 0x215E; break;
            case 0xe0: returnValue = 0x2126; break;
            case 0xe1: returnValue = 0x00C6; break;
            case 0xe2: returnValue = 0x0110; break;
            case 0xe3: returnValue = 0x00AA; break;
            case 0xe4: returnValue = 0x0126; break;
            case 0xe6: returnValue = 0x0132; break;
            case 0xe7: returnValue = 0x013F; break;
            case 0xe8: returnValue = 0x0141; break;
            case 0xe9: returnValue = 0x00D8; break;
            case 0xea: returnValue = 0x0152; break;
            case 0xeb: returnValue = 0x00BA; break;
            case 0xec: returnValue = 0x00DE; break;
            case 0xed: returnValue = 0x0166; break;
            case 0xee: returnValue = 0x014A; break;
            case 0xef: returnValue = 0x0149; break;
            case 0xf0: returnValue = 0x0138; break;
            case 0xf1: returnValue = 0x00E6; break;
            case 0xf2: returnValue = 0x0111; break;
            case 0xf3: returnValue = 0x00F0; break;
            case 0xf4: returnValue = 0x0127; break;
            case 0xf5: returnValue = 0x0131; break;
            case 0xf6: returnValue = 0x0133; break;
            case 0xf7: returnValue = 0x0140; break;
            case 0xf8: returnValue = 0x0142; break;
            case 0xf9: returnValue = 0x00F8; break;
            case 0xfa: returnValue = 0x0153; break;
            case 0xfb: returnValue = 0x00DF; break;
            case 0xfc: returnValue = 0x00FE; break;
            case 0xfd: returnValue = 0x0167; break;
            case 0xfe: returnValue = 0x014B; break;
            case 0xff: returnValue = 0x00AD; break;
            // For an unlisted byte the char equals the unsigned byte value. For example, 0xA0
            // returns U+00A0 and 0x7E returns U+007E.
            default: returnValue = (char)(b & 0xff); break;
        }
        // Always returns exactly one char, which is what lets decodeBytes keep one output char per
        // decoded byte.
        return returnValue;
    }

    /**
     * Most listed cases are the byte plus 0x360, for example 0xA1 + 0x360 = 0x401 and 0xD0 + 0x360
     * = 0x430. 0xAD is not listed, so it comes back as U+00AD. The bytes below 0xA1 also keep
     * their own values.
     */
    public static char decodeCyrillic(byte b) {
        char returnValue;
        switch(b & 0xff) {
            case 0xa1: returnValue = 0x0401; break;
            case 0xa2: returnValue = 0x0402; break;
            case 0xa3: returnValue = 0x0403; break;
            case 0xa4: returnValue = 0x0404; break;
            case 0xa5: returnValue = 0x0405; break;
            case 0xa6: returnValue = 0x0406; break;
            case 0xa7: returnValue = 0x0407; break;
            case 0xa8: returnValue = 0x0408; break;
            case 0xa9: returnValue = 0x0409; break;
            case 0xaa: returnValue = 0x040a; break;
            case 0xab: returnValue = 0x040b; break;
            case 0xac: returnValue = 0x040c; break;
            // 0xAD sits between this case and the one above, so it takes the default branch rather
            // than following the +0x360 pattern.
            case 0xae: returnValue = 0x040e; break;
            case 0xaf: returnValue = 0x040f; break;
            case 0xb0: returnValue = 0x0410; break;
            case 0xb1: returnValue = 0x0411; break;
            case 0xb2: returnValue = 0x0412; break;
            case 0xb3: returnValue = 0x0413; break;
            case 0xb4: returnValue = 0x0414; break;
            case 0xb5: returnValue = 0x0415; break;
            case 0xb6: returnValue = 0x0416; break;
            case 0xb7: returnValue = 0x0417; break;
            case 0xb8: returnValue = 0x0418; break;
            case 0xb9: returnValue = 0x0419; break;
            case 0xba: returnValue = 0x041a; break;
            case 0xbb: returnValue = 0x041b; break;
            case 0xbc: returnValue = 0x041c; break;
            case 0xbd: returnValue = 0x041d; break;
            case 0xbe: returnValue = 0x041e; break;
            case 0xbf: returnValue = 0x041f; break;
            case 0xc0: returnValue = 0x0420; break;
            case 0xc1: returnValue = 0x0421; break;
            case 0xc2: returnValue = 0x0422; break;
            case 0xc3: returnValue = 0x0423; break;
            case 0xc4: returnValue = 0x0424; break;
            case 0xc5: returnValue = 0x0425; break;
            case 0xc6: returnValue = 0x0426; break;
            case 0xc7: returnValue = 0x0427; break;
            case 0xc8: returnValue = 0x0428; break;
            case 0xc9: returnValue = 0x0429; break;
            case 0xca: returnValue = 0x042a; break;
            case 0xcb: returnValue = 0x042b; break;
            case 0xcc: returnValue = 0x042c; break;
            case 0xcd: returnValue = 0x042d; break;
            case 0xce: returnValue = 0x042e; break;
            case 0xcf: returnValue = 0x042f; break;
            case 0xd0: returnValue = 0x0430; break;
            case 0xd1: returnValue = 0x0431; break;
            case 0xd2: returnValue = 0x0432; break;
            case 0xd3: returnValue = 0x0433; break;
            case 0xd4: returnValue = 0x0434; break;
            case 0xd5: returnValue = 0x0435; break;
            case 0xd6: returnValue = 0x0436; break;
            case 0xd7: returnValue = 0x0437; break;
            case 0xd8: returnValue = 0x0438; break;
            case 0xd9: returnValue = 0x0439; break;
            case 0xda: returnValue = 0x043a; break;
            case 0xdb: returnValue = 0x043b; break;
            case 0xdc: returnValue = 0x043c; break;
            case 0xdd: returnValue = 0x043d; break;
            case 0xde: returnValue = 0x043e; break;
            case 0xdf: returnValue = 0x043f; break;
            case 0xe0: returnValue = 0x0440; break;
            case 0xe1: returnValue = 0x0441; break;
            case 0xe2: returnValue = 0x0442; break;
            case 0xe3: returnValue = 0x0443; break;
            case 0xe4: returnValue = 0x0444; break;
            case 0xe5: returnValue = 0x0445; break;
            case 0xe6: returnValue = 0x0446; break;
            case 0xe7: returnValue = 0x0447; break;
            case 0xe8: returnValue = 0x0448; break;
            case 0xe9: returnValue = 0x0449; break;
            case 0xea: returnValue = 0x044a; break;
            case 0xeb: returnValue = 0x044b; break;
            case 0xec: returnValue = 0x044c; break;
            case 0xed: returnValue = 0x044d; break;
            case 0xee: returnValue = 0x044e; break;
            case 0xef: returnValue = 0x044f; break;
            // 0xF0 breaks the +0x360 pattern: it returns U+2116 instead of 0x450.
            case 0xf0: returnValue = 0x2116; break;
            case 0xf1: returnValue = 0x0451; break;
            case 0xf2: returnValue = 0x0452; break;
            case 0xf3: returnValue = 0x0453; break;
            case 0xf4: returnValue = 0x0454; break;
            case 0xf5: returnValue = 0x0455; break;
            case 0xf6: returnValue = 0x0456; break;
            case 0xf7: returnValue = 0x0457; break;
            case 0xf8: returnValue = 0x0458; break;
            case 0xf9: returnValue = 0x0459; break;
            case 0xfa: returnValue = 0x045a; break;
            case 0xfb: returnValue = 0x045b; break;
            case 0xfc: returnValue = 0x045c; break;
            // 0xFD also breaks the pattern, returning U+00A7 instead of 0x45D. The two bytes after
            // it, 0xFE and 0xFF, go back to adding 0x360.
            case 0xfd: returnValue = 0x00a7; break;
            case 0xfe: returnValue = 0x045e; break;
            case 0xff: returnValue = 0x045f; break;
            // Same default as decodeLatin: unlisted bytes, including all of 0x00 to 0xA0, are
            // returned as their unsigned value.
            default: returnValue = (char)(b & 0xff); break;
        }
        return returnValue;
    }

    /**
     * Every listed case here is the byte plus 0x560. For example, 0xC7 gives U+0627 and 0xAC gives
     * U+060C. Unlisted bytes keep their own value.
     */
    public static char decodeArabic(byte b) {
        char returnValue;
        switch(b & 0xff) {
            case 0xac: returnValue = 0x060c; break;
            case 0xbb: returnValue = 0x061b; break;
            case 0xbf: returnValue = 0x061f; break;
            // The run from 0xC1 to 0xDA is contiguous, so 0xC1 + 0x560 = 0x621 up to 0xDA + 0x560
            // = 0x63A.
            case 0xc1: returnValue = 0x0621; break;
            case 0xc2: returnValue = 0x0622; break;
            case 0xc3: returnValue = 0x0623; break;
            case 0xc4: returnValue = 0x0624; break;
            case 0xc5: returnValue = 0x0625; break;
            case 0xc6: returnValue = 0x0626; break;
            case 0xc7: returnValue = 0x0627; break;
            case 0xc8: returnValue = 0x0628; break;
            case 0xc9: returnValue = 0x0629; break;
            case 0xca: returnValue = 0x062a; break;
            case 0xcb: returnValue = 0x062b; break;
            case 0xcc: returnValue = 0x062c; break;
            case 0xcd: returnValue = 0x062d; break;
            case 0xce: returnValue = 0x062e; break;
            case 0xcf: returnValue = 0x062f; break;
            case 0xd0: returnValue = 0x0630; break;
            case 0xd1: returnValue = 0x0631; break;
            case 0xd2: returnValue = 0x0632; break;
            case 0xd3: returnValue = 0x0633; break;
            case 0xd4: returnValue = 0x0634; break;
            case 0xd5: returnValue = 0x0635; break;
            case 0xd6: returnValue = 0x0636; break;
            case 0xd7: returnValue = 0x0637; break;
            case 0xd8: returnValue = 0x0638; break;
            case 0xd9: returnValue = 0x0639; break;
            case 0xda: returnValue = 0x063a; break;
            // The run jumps from 0xDA to 0xE0. Bytes 0xDB to 0xDF are not listed and come back as
            // U+00DB to U+00DF.
            case 0xe0: returnValue = 0x0640; break;
            case 0xe1: returnValue = 0x0641; break;
            case 0xe2: returnValue = 0x0642; break;
            case 0xe3: returnValue = 0x0643; break;
            case 0xe4: returnValue = 0x0644; break;
            case 0xe5: returnValue = 0x0645; break;
            case 0xe6: returnValue = 0x0646; break;
            case 0xe7: returnValue = 0x0647; break;
            case 0xe8: returnValue = 0x0648; break;
            case 0xe9: returnValue = 0x0649; break;
            case 0xea: returnValue = 0x064a; break;
            case 0xeb: returnValue = 0x064b; break;
            case 0xec: returnValue = 0x064c; break;
            case 0xed: returnValue = 0x064d; break;
            case 0xee: returnValue = 0x064e; break;
            case 0xef: returnValue = 0x064f; break;
            case 0xf0: returnValue = 0x0650; break;
            case 0xf1: returnValue = 0x0651; break;
            case 0xf2: returnValue = 0x0652; break;
            // Bytes above 0xF2, and all bytes not listed above, are returned as their unsigned
            // value.
            default: returnValue = (char)(b & 0xff); break;
        }
        return returnValue;
    }

    /**
     * Every listed byte from 0xB4 up, and 0xAA, is the byte plus 0x2D0. For example, 0xC1 + 0x2D0
     * = 0x391 and 0xFE + 0x2D0 = 0x3CE. The unlisted bytes 0xBB, 0xBD, 0xD2 and 0xFF come back as
     * their own values.
     */
    public static char decodeGreek(byte b) {
        char returnValue;
        switch(b & 0xff) {
            // The cases 0xA1, 0xA2, 0xA4, 0xA5 and 0xAF do not follow the +0x2D0 offset. For
            // example, 0xA4 returns U+20AC rather than 0x374.
            case 0xa1: returnValue = 0x2018; break;
            case 0xa2: returnValue = 0x2019; break;
            case 0xa4: returnValue = 0x20AC; break;
            case 0xa5: returnValue = 0x20AF; break;
            case 0xaa: returnValue = 0x037A; break;
            case 0xaf: returnValue = 0x2015; break;
            case 0xb4: returnValue = 0x0384; break;
            case 0xb5: returnValue = 0x0385; break;
            case 0xb6: returnValue = 0x0386; break;
            case 0xb7: returnValue = 0x0387; break;
            case 0xb8: returnValue = 0x0388; break;
            case 0xb9: returnValue = 0x0389; break;
            case 0xba: returnValue = 0x038A; break;
            case 0xbc: returnValue = 0x038C; break;
            case 0xbe: returnValue = 0x038E; break;
            case 0xbf: returnValue = 0x038F; break;
            case 0xc0: returnValue = 0x0390; break;
            case 0xc1: returnValue = 0x0391; break;
            case 0xc2: returnValue = 0x0392; break;
            case 0xc3: returnValue = 0x0393; break;
            case 0xc4: returnValue = 0x0394; break;
            case 0xc5: returnValue = 0x0395; break;
            case 0xc6: returnValue = 0x0396; break;
            case 0xc7: returnValue = 0x0397; break;
            case 0xc8: returnValue = 0x0398; break;
            case 0xc9: returnValue = 0x0399; break;
            case 0xca: returnValue = 0x039A; break;
            case 0xcb: returnValue = 0x039B; break;
            case 0xcc: returnValue = 0x039C; break;
            case 0xcd: returnValue = 0x039D; break;
            case 0xce: returnValue = 0x039E; break;
            case 0xcf: returnValue = 0x039F; break;
            case 0xd0: returnValue = 0x03A0; break;
            case 0xd1: returnValue = 0x03A1; break;
            // 0xD2 is skipped between 0xD1 and 0xD3, so it takes the default branch and returns
            // U+00D2.
            case 0xd3: returnValue = 0x03A3; break;
            case 0xd4: returnValue = 0x03A4; break;
            case 0xd5: returnValue = 0x03A5; break;
            case 0xd6: returnValue = 0x03A6; break;
            case 0xd7: returnValue = 0x03A7; break;
            case 0xd8: returnValue = 0x03A8; break;
            case 0xd9: returnValue = 0x03A9; break;
            case 0xda: returnValue = 0x03AA; break;
            case 0xdb: returnValue = 0x03AB; break;
            case 0xdc: returnValue = 0x03AC; break;
            case 0xdd: returnValue = 0x03AD; break;
            case 0xde: returnValue = 0x03AE; break;
            case 0xdf: returnValue = 0x03AF; break;
            case 0xe0: returnValue = 0x03B0; break;
            case 0xe1: returnValue = 0x03B1; break;
            case 0xe2: returnValue = 0x03B2; break;
            case 0xe3: returnValue = 0x03B3; break;
            case 0xe4: returnValue = 0x03B4; break;
            case 0xe5: returnValue = 0x03B5; break;
            case 0xe6: returnValue = 0x03B6; break;
            case 0xe7: returnValue = 0x03B7; break;
            case 0xe8: returnValue = 0x03B8; break;
            case 0xe9: returnValue = 0x03B9; break;
            case 0xea: returnValue = 0x03BA; break;
            case 0xeb: returnValue = 0x03BB; break;
            case 0xec: returnValue = 0x03BC; break;
            case 0xed: returnValue = 0x03BD; break;
            case 0xee: returnValue = 0x03BE; break;
            case 0xef: returnValue = 0x03BF; break;
            case 0xf0: returnValue = 0x03C0; break;
            case 0xf1: returnValue = 0x03C1; break;
            case 0xf2: returnValue = 0x03C2; break;
            case 0xf3: returnValue = 0x03C3; break;
            case 0xf4: returnValue = 0x03C4; break;
            case 0xf5: returnValue = 0x03C5; break;
            case 0xf6: returnValue = 0x03C6; break;
            case 0xf7: returnValue = 0x03C7; break;
            case 0xf8: returnValue = 0x03C8; break;
            case 0xf9: returnValue = 0x03C9; break;
            case 0xfa: returnValue = 0x03CA; break;
            case 0xfb: returnValue = 0x03CB; break;
            case 0xfc: returnValue = 0x03CC; break;
            case 0xfd: returnValue = 0x03CD; break;
            case 0xfe: returnValue = 0x03CE; break;
            // Bytes not listed, including 0xFF, come back as their unsigned value.
            default: returnValue = (char)(b & 0xff); break;
        }
        return returnValue;
    }

    /**
     * Bytes 0xE0 to 0xFA are the byte plus 0x4F0: 0xE0 gives U+05D0 and 0xFA gives U+05EA. Five
     * other bytes are remapped one by one, and everything else keeps its own value.
     */
    public static char decodeHebrew(byte b) {
        char returnValue;
        switch(b & 0xff) {
            // 0xAA and 0xBA return U+00D7 and U+00F7, the same pair that decodeTurkish returns for
            // these bytes.
            case 0xaa: returnValue = 0x00D7; break;
            case 0xba: returnValue = 0x00F7; break;
            case 0xdf: returnValue = 0x2017; break;
            // Start of the contiguous run. Each byte up to 0xFA adds 0x4F0.
            case 0xe0: returnValue = 0x05D0; break;
            case 0xe1: returnValue = 0x05D1; break;
            case 0xe2: returnValue = 0x05D2; break;
            case 0xe3: returnValue = 0x05D3; break;
            case 0xe4: returnValue = 0x05D4; break;
            case 0xe5: returnValue = 0x05D5; break;
            case 0xe6: returnValue = 0x05D6; break;
            case 0xe7: returnValue = 0x05D7; break;
            case 0xe8: returnValue = 0x05D8; break;
            case 0xe9: returnValue = 0x05D9; break;
            case 0xea: returnValue = 0x05DA; break;
            case 0xeb: returnValue = 0x05DB; break;
            case 0xec: returnValue = 0x05DC; break;
            case 0xed: returnValue = 0x05DD; break;
            case 0xee: returnValue = 0x05DE; break;
            case 0xef: returnValue = 0x05DF; break;
            case 0xf0: returnValue = 0x05E0; break;
            case 0xf1: returnValue = 0x05E1; break;
            case 0xf2: returnValue = 0x05E2; break;
            case 0xf3: returnValue = 0x05E3; break;
            case 0xf4: returnValue = 0x05E4; break;
            case 0xf5: returnValue = 0x05E5; break;
            case 0xf6: returnValue = 0x05E6; break;
            case 0xf7: returnValue = 0x05E7; break;
            case 0xf8: returnValue = 0x05E8; break;
            case 0xf9: returnValue = 0x05E9; break;
            case 0xfa: returnValue = 0x05EA; break;
            // 0xFD and 0xFE return U+200E and U+200F. 0xFB, 0xFC and 0xFF are not listed and keep
            // their own values.
            case 0xfd: returnValue = 0x200E; break;
            case 0xfe: returnValue = 0x200F; break;
            default: returnValue = (char)(b & 0xff); break;
        }
        return returnValue;
    }

    /**
     * Only eight bytes differ from their own value. For example, 0xDD gives U+0130 and 0xFD gives
     * U+0131, while 0xC0 stays U+00C0.
     */
    public static char decodeTurkish(byte b) {
        char returnValue;
        switch(b & 0xff) {
            case 0xaa: returnValue = 0x00D7; break;
            case 0xba: returnValue = 0x00F7; break;
            case 0xdd: returnValue = 0x0130; break;
            case 0xde: returnValue = 0x015E; break;
            case 0xfd: returnValue = 0x0131; break;
            case 0xfe: returnValue = 0x015F; break;
            // Case order does not affect matching in a switch, so 0xD0 and 0xF0 listed last still
            // match like the others.
            case 0xd0: returnValue = 0x011E; break;
            case 0xf0: returnValue = 0x011F; break;
            default: returnValue = (char)(b & 0xff); break;
        }
        return returnValue;
    }

    /**
     * No single offset applies. Capital and small forms pair up: byte + 0x10 gives code + 1 for
     * the listed 0xA1 to 0xAF bytes (0xA1 gives U+0104, 0xB1 gives U+0105), and byte + 0x20 does
     * the same for the listed 0xC0 to 0xD9 bytes (0xC8 gives U+010C, 0xE8 gives U+010D).
     */
    public static char decodeNordic(byte b) {
        char returnValue;
        // Unlisted bytes, such as 0xC1 or 0xE1, fall to the default branch and come back as U+00C1
        // and U+00E1.
        switch(b & 0xff) {
            case 0xa1: returnValue = 0x0104; break;
            case 0xa2: returnValue = 0x0112; break;
            case 0xa3: returnValue = 0x0122; break;
            case 0xa4: returnValue = 0x012A; break;
            case 0xa5: returnValue = 0x0128; break;
            case 0xa6: returnValue = 0x0136; break;
            case 0xa8: returnValue = 0x013B; break;
            case 0xa9: returnValue = 0x0110; break;
            case 0xaa: returnValue = 0x0160; break;
            case 0xab: returnValue = 0x0166; break;
            case 0xac: returnValue = 0x017D; break;
            case 0xae: returnValue = 0x016A; break;
            case 0xaf: returnValue = 0x014A; break;
            case 0xb1: returnValue = 0x0105; break;
            case 0xb2: returnValue = 0x0113; break;
            case 0xb3: returnValue = 0x0123; break;
            case 0xb4: returnValue = 0x012B; break;
            case 0xb5: returnValue = 0x0129; break;
            case 0xb6: returnValue = 0x0137; break;
            case 0xb8: returnValue = 0x013C; break;
            case 0xb9: returnValue = 0x0111; break;
            case 0xba: returnValue = 0x0161; break;
            case 0xbb: returnValue = 0x0167; break;
            case 0xbc: returnValue = 0x017E; break;
            // 0xBD does not follow the pair pattern; it returns U+2015.
            case 0xbd: returnValue = 0x2015; break;
            case 0xbe: returnValue = 0x016B; break;
            case 0xbf: returnValue = 0x014B; break;
            case 0xc0: returnValue = 0x0100; break;
            case 0xc7: returnValue = 0x012E; break;
            case 0xc8: returnValue = 0x010C; break;
            case 0xca: returnValue = 0x0118; break;
            case 0xcc: returnValue = 0x0116; break;
            case 0xd1: returnValue = 0x0145; break;
            case 0xd2: returnValue = 0x014C; break;
            case 0xd7: returnValue = 0x0168; break;
            case 0xd9: returnValue = 0x0172; break;
            case 0xda: returnValue = 0x0118; break;
            case 0xe0: returnValue = 0x0101; break;
            case 0xe7: returnValue = 0x012F; break;
            case 0xe8: returnValue = 0x010D; break;
            case 0xea: returnValue = 0x0119; break;
            case 0xec: returnValue = 0x0117; break;
            case 0xf1: returnValue = 0x0146; break;
            case 0xf2: returnValue = 0x014D; break;
            case 0xf7: returnValue = 0x0169; break;
            case 0xf9: returnValue = 0x0173; break;
            // 0xFF returns U+0138, which has no matching capital case in this method.
            case 0xff: returnValue = 0x0138; break;
            // Every byte not named above, including all of 0x00 to 0xA0, is returned as its
            // unsigned value.
            default: returnValue = (char)(b & 0xff); break;
        }
        return returnValue;
    }

    /**
     * Listed bytes are the byte plus 0xD60, for example 0xA1 + 0xD60 = 0xE01 and 0xDF + 0xD60 =
     * 0xE3F. Bytes 0xDB to 0xDE, 0xFC to 0xFF and everything below 0xA1 keep their own value.
     */
    public static char decodeThai(byte b) {
        char returnValue;
        switch(b & 0xff){
            // Start of the contiguous run 0xA1 to 0xDA, mapped to U+0E01 to U+0E3A.
            case 0xa1: returnValue = 0x0E01; break;
            case 0xa2: returnValue = 0x0E02; break;
            case 0xa3: returnValue = 0x0E03; break;
            case 0xa4: returnValue = 0x0E04; break;
            case 0xa5: returnValue = 0x0E05; break;
            case 0xa6: returnValue = 0x0E06; break;
            case 0xa7: returnValue = 0x0E07; break;
            case 0xa8: returnValue = 0x0E08; break;
            case 0xa9: returnValue = 0x0E09; break;
            case 0xaa: returnValue = 0x0E0A; break;
            case 0xab: returnValue = 0x0E0B; break;
            case 0xac: returnValue = 0x0E0C; break;
            case 0xad: returnValue = 0x0E0D; break;
            case 0xae: returnValue = 0x0E0E; break;
            case 0xaf: returnValue = 0x0E0F; break;
            case 0xb0: returnValue = 0x0E10; break;
            case 0xb1: returnValue = 0x0E11; break;
            case 0xb2: returnValue = 0x0E12; break;
            case 0xb3: returnValue = 0x0E13; break;
            case 0xb4: returnValue = 0x0E14; break;
            case 0xb5: returnValue = 0x0E15; break;
            case 0xb6: returnValue = 0x0E16; break;
            case 0xb7: returnValue = 0x0E17; break;
            case 0xb8: returnValue = 0x0E18; break;
            case 0xb9: returnValue = 0x0E19; break;
            case 0xba: returnValue = 0x0E1A; break;
            case 0xbb: returnValue = 0x0E1B; break;
            case 0xbc: returnValue = 0x0E1C; break;
            case 0xbd: returnValue = 0x0E1D; break;
            case 0xbe: returnValue = 0x0E1E; break;
            case 0xbf: returnValue = 0x0E1F; break;
            case 0xc0: returnValue = 0x0E20; break;
            case 0xc1: returnValue = 0x0E21; break;
            case 0xc2: returnValue = 0x0E22; break;
            case 0xc3: returnValue = 0x0E23; break;
            case 0xc4: returnValue = 0x0E24; break;
            case 0xc5: returnValue = 0x0E25; break;
            case 0xc6: returnValue = 0x0E26; break;
            case 0xc7: returnValue = 0x0E27; break;
            case 0xc8: returnValue = 0x0E28; break;
            case 0xc9: returnValue = 0x0E29; break;
            case 0xca: returnValue = 0x0E2A; break;
            case 0xcb: returnValue = 0x0E2B; break;
            case 0xcc: returnValue = 0x0E2C; break;
            case 0xcd: returnValue = 0x0E2D; break;
            case 0xce: returnValue = 0x0E2E; break;
            case 0xcf: returnValue = 0x0E2F; break;
            case 0xd0: returnValue = 0x0E30; break;
            case 0xd1: returnValue = 0x0E31; break;
            case 0xd2: returnValue = 0x0E32; break;
            case 0xd3: returnValue = 0x0E33; break;
            case 0xd4: returnValue = 0x0E34; break;
            case 0xd5: returnValue = 0x0E35; break;
            case 0xd6: returnValue = 0x0E36; break;
            case 0xd7: returnValue = 0x0E37; break;
            case 0xd8: returnValue = 0x0E38; break;
            case 0xd9: returnValue = 0x0E39; break;
            case 0xda: returnValue = 0x0E3A; break;
            // The run resumes at 0xDF after the gap. 0xDB to 0xDE are not listed and return U+00DB
            // to U+00DE.
            case 0xdf: returnValue = 0x0E3F; break;
            case 0xe0: returnValue = 0x0E40; break;
            case 0xe1: returnValue = 0x0E41; break;
            case 0xe2: returnValue = 0x0E42; break;
            case 0xe3: returnValue = 0x0E43; break;
            case 0xe4: returnValue = 0x0E44; break;
            case 0xe5: returnValue = 0x0E45; break;
            case 0xe6: returnValue = 0x0E46; break;
            case 0xe7: returnValue = 0x0E47; break;
            case 0xe8: returnValue = 0x0E48; break;
            case 0xe9: returnValue = 0x0E49; break;
            case 0xea: returnValue = 0x0E4A; break;
            case 0xeb: returnValue = 0x0E4B; break;
            case 0xec: returnValue = 0x0E4C; break;
            case 0xed: returnValue = 0x0E4D; break;
            case 0xee: returnValue = 0x0E4E; break;
            case 0xef: returnValue = 0x0E4F; break;
            case 0xf0: returnValue = 0x0E50; break;
            case 0xf1: returnValue = 0x0E51; break;
            case 0xf2: returnValue = 0x0E52; break;
            case 0xf3: returnValue = 0x0E53; break;
            case 0xf4: returnValue = 0x0E54; break;
            case 0xf5: returnValue = 0x0E55; break;
            case 0xf6: returnValue = 0x0E56; break;
            case 0xf7: returnValue = 0x0E57; break;
            case 0xf8: returnValue = 0x0E58; break;
            case 0xf9: returnValue = 0x0E59; break;
            case 0xfa: returnValue = 0x0E5A; break;
            case 0xfb: returnValue = 0x0E5B; break;
            // 0xFC to 0xFF, and every other unlisted byte, come back as their unsigned value.
            default: returnValue = (char)(b & 0xff); break;
        }
        return returnValue;
    }

    /**
     * Capital and small forms pair up: byte + 0x20 gives code + 1 for each listed 0xC0 to 0xDE
     * byte (0xC0 gives U+0104, 0xE0 gives U+0105). For 0xA8, 0xAA and 0xAF, byte + 0x10 gives the
     * small form, for example 0xA8 U+00D8 and 0xB8 U+00F8.
     */
    public static char decodeBaltic(byte b) {
        char returnValue;
        switch(b & 0xff) {
            // Four bytes in this table, 0xA1, 0xA5, 0xB4 and 0xFF, return the quotation marks
            // U+201D, U+201E, U+201C and U+2019.
            case 0xa1: returnValue = 0x201D; break;
            case 0xa5: returnValue = 0x201E; break;
            case 0xa8: returnValue = 0x00D8; break;
            case 0xaa: returnValue = 0x0156; break;
            case 0xaf: returnValue = 0x00C6; break;
            case 0xb4: returnValue = 0x201C; break;
            case 0xb8: returnValue = 0x00F8; break;
            case 0xba: returnValue = 0x0157; break;
            case 0xbf: returnValue = 0x00E6; break;
            // Start of the capital block. Unlisted bytes here, such as 0xC4, keep their own value,
            // U+00C4.
            case 0xc0: returnValue = 0x0104; break;
            case 0xc1: returnValue = 0x012E; break;
            case 0xc2: returnValue = 0x0100; break;
            case 0xc3: returnValue = 0x0106; break;
            case 0xc6: returnValue = 0x0118; break;
            case 0xc7: returnValue = 0x0112; break;
            case 0xc8: returnValue = 0x010C; break;
            case 0xca: returnValue = 0x0179; break;
            case 0xcb: returnValue = 0x0116; break;
            case 0xcc: returnValue = 0x0122; break;
            case 0xcd: returnValue = 0x0136; break;
            case 0xce: returnValue = 0x012A; break;
            case 0xcf: returnValue = 0x013B; break;
            case 0xd0: returnValue = 0x0160; break;
            case 0xd1: returnValue = 0x0143; break;
            case 0xd2: returnValue = 0x0145; break;
            case 0xd4: returnValue = 0x014C; break;
            case 0xd8: returnValue = 0x0172; break;
            case 0xd9: returnValue = 0x0141; break;
            case 0xda: returnValue = 0x015A; break;
            case 0xdb: returnValue = 0x016A; break;
            case 0xdd: returnValue = 0x017B; break;
            case 0xde: returnValue = 0x017D; break;
            case 0xe0: returnValue = 0x0105; break;
            case 0xe1: returnValue = 0x012F; break;
            case 0xe2: returnValue = 0x0101; break;
            case 0xe3: returnValue = 0x0107; break;
            case 0xe6: returnValue = 0x0119; break;
            case 0xe7: returnValue = 0x0113; break;
            case 0xe8: returnValue = 0x010D; break;
            case 0xea: returnValue = 0x017A; break;
            case 0xeb: returnValue = 0x0117; break;
            case 0xec: returnValue = 0x0123; break;
            case 0xed: returnValue = 0x0137; break;
            case 0xee: returnValue = 0x012B; break;
            case 0xef: returnValue = 0x013C; break;
            case 0xf0: returnValue = 0x0161; break;
            case 0xf1: returnValue = 0x0144; break;
            case 0xf2: returnValue = 0x0146; break;
            case 0xf4: returnValue = 0x014D; break;
            case 0xf8: returnValue = 0x0173; break;
            case 0xf9: returnValue = 0x0142; break;
            case 0xfa: returnValue = 0x015B; break;
            case 0xfb: returnValue = 0x016B; break;
            case 0xfd: returnValue = 0x017C; break;
            case 0xfe: returnValue = 0x017E; break;
            case 0xff: returnValue = 0x2019; break;
            // Unlisted bytes are returned as their unsigned value, as in every other decode
            // method.
            default: returnValue = (char)(b & 0xff); break;
        }
        return returnValue;
    }

    /**
     * Only the listed bytes differ from their own value. For example, 0xA1 gives U+1E02 and 0xA2
     * gives U+1E03, while 0xC0 stays U+00C0. Most replacements come from the U+1E00 block, with a
     * few from U+0100.
     */
    public static char decodeCeltic(byte b) {
        char returnValue;
        switch(b & 0xff) {
            // 0xA1/0xA2, 0xA4/0xA5 and 0xB0/0xB1 are adjacent byte pairs whose codes also differ
            // by one.
            case 0xa1: returnValue = 0x1E02; break;
            case 0xa2: returnValue = 0x1E03; break;
            case 0xa4: returnValue = 0x010A; break;
            case 0xa5: returnValue = 0x010B; break;
            case 0xa6: returnValue = 0x1E0A; break;
            case 0xa8: returnValue = 0x1E80; break;
            case 0xaa: returnValue = 0x1E82; break;
            case 0xab: returnValue = 0x1E0B; break;
            case 0xac: returnValue = 0x1EF2; break;
            case 0xaf: returnValue = 0x1E78; break;
            case 0xb0: returnValue = 0x1E1E; break;
            case 0xb1: returnValue = 0x1E1F; break;
            case 0xb2: returnValue = 0x0120; break;
            case 0xb3: returnValue = 0x0121; break;
            case 0xb4: returnValue = 0x1E40; break;
            case 0xb5: returnValue = 0x1E41; break;
            case 0xb7: returnValue = 0x1E56; break;
            case 0xb8: returnValue = 0x1E81; break;
            case 0xb9: returnValue = 0x1E57; break;
            case 0xba: returnValue = 0x1E83; break;
            case 0xbb: returnValue = 0x1E60; break;
            case 0xbc: returnValue = 0x1EF3; break;
            case 0xbd: returnValue = 0x1E84; break;
            case 0xbe: returnValue = 0x1E85; break;
            case 0xbf: returnValue = 0x1E61; break;
            // 0xD0 and 0xF0 return U+0174 and U+0175, and 0xDE and 0xFE return U+0176 and U+0177,
            // so here byte + 0x20 gives code + 1.
            case 0xd0: returnValue = 0x0174; break;
            case 0xd7: returnValue = 0x1E6B; break;
            case 0xde: returnValue = 0x0176; break;
            case 0xf0: returnValue = 0x0175; break;
            case 0xf7: returnValue = 0x1E6B; break;
            case 0xfe: returnValue = 0x0177; break;
            // Every byte not listed, including all of 0x00 to 0xA0, is returned as its unsigned
            // value.
            default: returnValue = (char)(b & 0xff); break;
        }
        return returnValue;
    }

    /**
     * Eight bytes differ from their own value. For example, 0xA4 gives U+20AC, and 0xBC and 0xBD
     * give U+0152 and U+0153. Everything else, such as 0xE9, comes back unchanged as U+00E9.
     */
    public static char decodeWestern(byte b) {
        char returnValue;
        switch(b & 0xff) {
            // This matches decodeLatin for 0xA4, so selector 11 and the table-free path give the
            // same char for that byte.
            case 0xa4: returnValue = 0x20AC; break;
            case 0xa6: returnValue = 0x0160; break;
            case 0xa8: returnValue = 0x0161; break;
            case 0xb4: returnValue = 0x017D; break;
            case 0xb8: returnValue = 0x017E; break;
            case 0xbc: returnValue = 0x0152; break;
            case 0xbd: returnValue = 0x0153; break;
            case 0xbe: returnValue = 0x0178; break;
            // As in the other tables, the mask keeps bytes from 0x80 up from turning into U+FF80
            // to U+FFFF.
            default: returnValue = (char)(b & 0xff); break;
        }
        // Returns one char for one byte, keeping the per-byte length rule that decodeBytes relies
        // on.
        return returnValue;

    }

}
