/*
 * Eleven constants, one per step in reading a markup tag, declared in order.
 */
package com.motorola.videoplayer.caption;

enum ETagType {
    NOT_PARSED,
    TAG_START,
    TAG_CLOSE,
    TAG_NAME,
    TAG_NAME_END,
    ATTR_NAME,
    ATTR_NAME_END,
    ATTR_NAME_END_HAVE_VALUE,
    ATTR_VALUE,
    ATTR_VALUE_END,
    TAG_END
}
