/*
 * Constants naming each nesting state, from empty array through closed document.
 */
package com.brimelia.util.json;

enum JsonScope {

    EMPTY_ARRAY, NONEMPTY_ARRAY, EMPTY_OBJECT, DANGLING_NAME, NONEMPTY_OBJECT, EMPTY_DOCUMENT,
    NONEMPTY_DOCUMENT, CLOSED

}
