package com.cydara.mmi.util;

import java.util.Random;

/**
 * Creates random strings.
 */
public class RandomStringUtils {


    /**
     * Creates a random string based on a variety of options, using
     * supplied source of randomness.
     * <p>
     * If start and end are both <code>0</code>, start and end are set
     * to  <code>' '</code> and <code>'z'</code>, the ASCII printable
     * characters, will be used, unless letters and numbers are both
     * <code>false</code>, in which case, start and end are set to
     * <code>0</code> and <code>Integer.MAX_VALUE</code>.
     *
     * If set is not <code>null</code>, characters between start and
     * end are chosen.</p>
     *
     * <p>This method accepts a user-supplied {@link Random}
     * instance to use as a source of randomness.  By seeding a single
     * {@link Random} instance with a fixed seed and using it for each call,
     * the same random sequence of strings can be generated repeatedly
     * and predictably.</p>
     *
     * @param count  the length of random string to create
     * @param start  the position in set of chars to start at
     * @param end  the position in set of chars to end before
     * @param letters  only allow letters?
     * @param numbers  only allow numbers?
     * @param chars  the set of chars to choose randoms from.
     *        If <code>null</code>, then it will use the set of all chars.
     * @param random  a source of randomness.
     * @return the random string
     * @throws ArrayIndexOutOfBoundsException if there are not
     *  <code>(end - start) + 1</code> characters in the set array.
     * @throws IllegalArgumentException if <code>count</code> &lt; 0.
     */
    public static String random(
        int count, int start, int end, boolean letters, boolean numbers, char[] chars, Random random) {
        
        if (count == 0) {
            return "";
        } else if (count < 0) {
            throw new IllegalArgumentException(
                "Requested random string length " + count + " is less than 0.");
        }
        // Default range ' ' to 'z' inclusive; with neither letters nor numbers the whole int range
        // is used instead.
        if ((start == 0) && (end == 0)) {
            end = 'z' + 1;
            start = ' ';
            if (!letters && !numbers) {
                start = 0;
                end = Integer.MAX_VALUE;
            }
        }

        char[] buffer = new char[count];
        // Each char is drawn from [start, end); a chars array must hold at least end entries.
        int gap = end - start;

        // Fills the buffer from the end backwards; count++ retries a rejected character at the
        // same position.
        while (count-- != 0) {
            char ch;
            if (chars == null) {
                ch = (char) (random.nextInt(gap) + start);
            } else {
                ch = chars[random.nextInt(gap) + start];
            }
            if ((letters && Character.isLetter(ch))
                    || (numbers && Character.isDigit(ch))
                    || (!letters && !numbers)) {
                // A surrogate pair needs two slots, so when only one slot is left the character is
                // redrawn instead.
                if(ch >= 56320 && ch <= 57343) {
                    if(count == 0) {
                        count++;
                    } else {
                        // low surrogate, insert high surrogate after putting it in
                        buffer[count] = ch;
                        count--;
                        // Pairs the low surrogate with a random high surrogate in the range 0xD800
                        // to 0xD87F.
                        buffer[count] = (char) (55296 + random.nextInt(128));
                    }
                } else if(ch >= '\uD800' && ch <= '\uDB7F') {
                    if(count == 0) {
                        count++;
                    } else {
                        // high surrogate, insert low surrogate before putting it in
                        buffer[count] = (char) (56320 + random.nextInt(128));
                        count--;
                        buffer[count] = ch;
                    }
                } else if(ch >= '\uDB80' && ch <= '\uDBFF') {
                    // private high surrogate, skip it
                    count++;
                } else {
                    buffer[count] = ch;
                }
            } else {
                count++;
            }
        }
        return new String(buffer);
    }

    /**
     * Creates a random string whose length is the number of characters
     * specified.
     * <p>
     * Characters will be chosen from the set of alphabetic
     * characters.</p>
     *
     * <p>This method accepts a user-supplied {@link Random}
     * instance to use as a source of randomness.  By seeding a single
     * {@link Random} instance with a fixed seed and using it for each call,
     * the same random sequence of strings can be generated repeatedly
     * and predictably.</p>
     * 
     * @param count  the length of random string to create
     * @param random  a source of randomness.
     * @return the random string
     * @throws IllegalArgumentException if <code>count</code> &lt; 0.
     */
    public static String randomAlphabetic(int count, Random random) {
        return random(count, 0, 0, true, false, null, random);
    }

    /**
     * Creates a random string whose length is the number of characters
     * specified.
     * <p>
     * Characters will be chosen from the set of alpha-numeric
     * characters.</p>
     *
     * <p>This method accepts a user-supplied {@link Random}
     * instance to use as a source of randomness.  By seeding a single
     * {@link Random} instance with a fixed seed and using it for each call,
     * the same random sequence of strings can be generated repeatedly
     * and predictably.</p>
     * 
     * @param count  the length of random string to create
     * @param random  a source of randomness.
     * @return the random string
     * @throws IllegalArgumentException if <code>count</code> &lt; 0.
     */
    public static String randomAlphanumeric(int count, Random random) {
        return random(count, 0, 0, true, true, null, random);
    }
}
