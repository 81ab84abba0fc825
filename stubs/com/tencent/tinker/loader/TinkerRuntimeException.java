// Stand-in for Tinker's TinkerRuntimeException (hot-patch library, not served by any registry).
package com.tencent.tinker.loader;

public class TinkerRuntimeException extends RuntimeException {
    public TinkerRuntimeException(String message) {
        super(message);
    }
}
