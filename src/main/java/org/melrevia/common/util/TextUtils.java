package org.melrevia.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Text utilities
 *
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * Join the texts without separator
     *
     * @param texts Texts
     * @return Joined text
     */
    public static String concat(String... texts) {
        return StringUtils.join(texts);
    }
}
