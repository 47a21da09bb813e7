/*
 * Scans one markup tag character by character with a small state machine kept in mState. It fills
 * the tag-name builder and, one pair at a time, the attribute name and value builders. addAttr
 * moves each pair into the map when a new attribute begins, at '>', or at the end of the buffer.
 * Quoted values are read verbatim until the matching quote, so '>' or spaces inside them never end
 * the tag. Callers run parse first, then read getTagName and getAttrs.
 */
package com.motorola.videoplayer.caption;

import java.util.HashMap;

/**
 * Reads one tag of a caption line, such as <SYNC Start=1000>, <P Class="KRCC"> or </font>: its
 * name without '<', '/' and attributes, and its attributes with lower-case names and unquoted
 * values.
 */
class TagParser {
    /**
     * Where the scan stands. parse sets it to TAG_START on entry and leaves it at TAG_END only
     * when a '>' was found.
     */
    private ETagType mState = ETagType.NOT_PARSED;
    private StringBuilder mTagName = new StringBuilder();
    private StringBuilder mAttrName = new StringBuilder();
    private StringBuilder mAttrValue = new StringBuilder();
    /**
     * Filled by addAttr. A repeated attribute name overwrites the earlier value, and a name with
     * no '=' maps to an empty string.
     */
    private HashMap<String, String> mAttrs = new HashMap<String, String>();

    /**
     * buffer[start] is the '<' of the tag. Returns the index of its closing '>', or the line's
     * last index when the line has none.
     */
    public int parse(char[] buffer, int start) {
        // Non-zero only inside a quoted value, where it holds the opening quote. A value opened
        // with ' may therefore contain " and the other way round.
        char quote = 0;
        mState = ETagType.TAG_START;
        for (int i = start + 1; i < buffer.length; i++) {
            char c = buffer[i];
            boolean space = Character.isWhitespace(c);
            // Inside quotes every character except the matching quote is kept, including '>' and
            // whitespace.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                    mState = ETagType.ATTR_VALUE_END;
                } else {
                    mAttrValue.append(c);
                }
                continue;
            }
            // A '>' outside quotes ends the tag, and the pending attribute is stored first. In
            // <font color=red> the value red has no trailing space to end it, yet it still reaches
            // the map.
            if (c == '>') {
                addAttr();
                mState = ETagType.TAG_END;
                return i;
            }
            switch (mState) {
                case TAG_START:
                    // In </font> the '/' switches to TAG_CLOSE and the next character starts the
                    // name font, so the returned name never carries the slash.
                    if (c == '/') {
                        mState = ETagType.TAG_CLOSE;
                        break;
                    }
                    // falls through: the name starts here
                case TAG_CLOSE:
                    if (!space) {
                        mTagName.append(c);
                        mState = ETagType.TAG_NAME;
                    }
                    break;
                case TAG_NAME:
                    // A '/' ends the name, so <br/> yields the name br and the slash is then
                    // skipped in TAG_NAME_END.
                    if (space || c == '/') {
                        mState = ETagType.TAG_NAME_END;
                    } else {
                        mTagName.append(c);
                    }
                    break;
                case ATTR_NAME:
                    if (c == '=') {
                        mState = ETagType.ATTR_NAME_END_HAVE_VALUE;
                    } else if (space) {
                        mState = ETagType.ATTR_NAME_END;
                    } else {
                        mAttrName.append(c);
                    }
                    break;
                case ATTR_NAME_END:
                    if (c == '=') {
                        mState = ETagType.ATTR_NAME_END_HAVE_VALUE;
                        break;
                    }
                    // falls through: an attribute without a value, another may start here
                case TAG_NAME_END:
                case ATTR_VALUE_END:
                    // The first visible character after a name or value starts a new attribute,
                    // and addAttr stores the previous one first. Coming from ATTR_NAME_END, this
                    // means a bare name such as nowrap is stored with an empty value.
                    if (!space && c != '/') {
                        addAttr();
                        mAttrName.append(c);
                        mState = ETagType.ATTR_NAME;
                    }
                    break;
                case ATTR_NAME_END_HAVE_VALUE:
                    // Only a quote right after '=', with spaces allowed in between, opens a quoted
                    // value. Otherwise the value runs unquoted until whitespace or '>'.
                    if (c == '"' || c == '\'') {
                        quote = c;
                        mState = ETagType.ATTR_VALUE;
                    } else if (!space) {
                        mAttrValue.append(c);
                        mState = ETagType.ATTR_VALUE;
                    }
                    break;
                case ATTR_VALUE:
                    if (space) {
                        mState = ETagType.ATTR_VALUE_END;
                    } else {
                        mAttrValue.append(c);
                    }
                    break;
                default:
                    break;
            }
        }
        // Reached only when no '>' follows. The last attribute is still stored, and the rest of
        // the line counts as the tag.
        addAttr();
        return buffer.length - 1;
    }

    private void addAttr() {
        if (mAttrName.length() != 0) {
            // Keys are lower-cased, so Class and CLASS both read back as class; values keep their
            // case.
            mAttrs.put(mAttrName.toString().toLowerCase(), mAttrValue.toString());
        }
        mAttrName.setLength(0);
        mAttrValue.setLength(0);
    }

    public String getTagName() {
        return mTagName.toString();
    }

    /**
     * Returns the map field itself rather than a copy.
     */
    public HashMap<String, String> getAttrs() {
        return mAttrs;
    }
}
