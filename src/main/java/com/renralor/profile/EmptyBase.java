/*
 * Declares an abstract class with no members that cannot be instantiated directly.
 */
package com.renralor.profile;

public abstract class EmptyBase {}
