package com.renralor.profile;

import java.io.IOException;

/**
 * Exception with an error code attached.
 */
public final class CodedIOException extends IOException {
    /**
     * Set once in the constructor; this class gives the value no meaning.
     */
    public final int code;

    public CodedIOException(String message, int code) {
        super(message);
        this.code = code;
    }
}
