package com.motorola.videoplayer.caption;

/**
 * Kinds of node a markup scan can yield.
 */
enum ENodeType {
    TAG,                 // normal tag
    CLOSED_TAG,          // self-closed tag
    TAG_VALUE,
    COMMENT,             // comment
    SCRIPT_VALUE         // script
}
