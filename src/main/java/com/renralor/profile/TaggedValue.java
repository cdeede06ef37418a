/*
 * Immutable pairing of any object with an integer kind tag.
 */
package com.renralor.profile;

public final class TaggedValue {
    public final Object value;
    public final int kind;
    public TaggedValue(Object value, int kind) { this.value = value; this.kind = kind; }
}
