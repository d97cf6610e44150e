package com.melretor.reading.readingbook.utils;

    /**
     * Event carrying a payment outcome; PayManager posts every outcome with code 20 and extra -1.
     */
    public class PayEvent {
    private String message;
    private int code;
    private int extra;

    public PayEvent(int code, int extra, String message) {
        this.code = code;
        this.extra = extra;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public int getExtra() {
        return extra;
    }
}
