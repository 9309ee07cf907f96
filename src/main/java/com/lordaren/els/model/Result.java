/*
 * Outcome codes sent as single bytes from 1 to 9; fromResultCode maps a received byte back, and
 * each constant can carry a message that falls back to its name.
 */
package com.lordaren.els.model;

public enum Result {

    SUCCESS((byte) 1),
    SERVICE_DOES_NOT_EXIST((byte) 2),
    SERVICE_ALREADY_EXISTS((byte) 3),
    SERVICE_UNREACHABLE((byte) 4),
    MISSING_REQUIRED_PROPERTIES((byte) 5),
    INVALID_TIMESTAMP((byte) 6),
    INVALID_DATA_FORMAT((byte) 7),
    INTERNAL_SERVER_ERROR((byte) 8),
    DATA_DOES_NOT_EXIST((byte) 9);

    public final byte resultCode;

    /**
     * Enum constants are single shared instances, so setMessage changes the text every user of
     * that constant sees.
     */
    private transient String message;

    Result(final byte resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * A byte with no match, such as 0, returns null rather than throwing, so callers must check.
     */
    public static Result fromResultCode(byte b) {
        for (Result res: values())
            if (b == res.resultCode)
                return res;
        return null;
    }

    public String getMessage() {
        return message != null ? message : name();
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
