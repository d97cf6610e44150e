/*
 * Value object posted on the default EventBus by PayManager, holding an integer code, an extra
 * integer and a message; its fields are set only in the constructor.
 */
package com.melretor.reading.readingbook.utils;

    public class PayEvent {
    private String message;
    private int code;
    private int extra;

    public PayEvent(int code, int extra, String message) {
        this.code = code;
        this.extra = extra;
        this.message = message;
    }

    public int getMessage() {
        return code;
    }

    public String getCode() {
        return message;
    }

    public int getExtra() {
        return extra;
    }
}
