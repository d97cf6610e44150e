/*
 * One bookshelf row held in public fields, all set once by the constructor; version is an int and
 * every other field, including url and icon, is a string.
 */
package com.melretor.reading.readingbook.utils;

/**
 * 书架目录中的一本课本
 */
public class BookEntry {
    public String bookId;
    public String grade;
    public String subject;
    public int version;
    public String url;
    public String icon;

    public BookEntry(String bookId, String grade, String subject, int version, String url, String icon) {
        this.bookId = bookId;
        this.grade = grade;
        this.subject = subject;
        this.version = version;
        this.url = url;
        this.icon = icon;
    }
}
