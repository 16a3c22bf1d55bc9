/*
 * Builds fixed-length random alphanumeric strings from one SecureRandom shared by every call.
 */
package com.zenrovik.ads.internal;

import java.security.SecureRandom;

public final class RandomString {
    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomString() {
    }

    /**
     * 16 random letters and digits, used as the nonce of a signed request.
     */
    public static String randomString() {
        StringBuilder builder = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            // nextInt(62) picks an index from 0 to 61 evenly, so each of the 62 characters is
            // equally likely at every position.
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
