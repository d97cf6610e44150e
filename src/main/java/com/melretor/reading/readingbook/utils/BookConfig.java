/*
 * Data holder for one textbook's settings, with a getter and setter for each field. The no-arg
 * constructor is for filling by setters, and the full constructor sets everything except path.
 * Defaults are an empty unit list and all five BookFlags at 0; the full constructor replaces both
 * with whatever is passed, including null.
 */
package com.melretor.reading.readingbook.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 一本课本的配置 (configuration.json)
 */
public class BookConfig {
    private String name;
    private int version;
    private String bookId;
    private List<String> units = new ArrayList<>();
    private int bookPageSum;
    private int memberStartsBilling;    //从这一页开始需要会员
    private BookFlags flags = new BookFlags(0, 0, 0, 0, 0);
    /**
     * Neither constructor sets it; it stays null until setPath is called.
     */
    private String path;

    public BookConfig() {
    }

    public BookConfig(String name, int version, String bookId, List<String> units, int bookPageSum, int memberStartsBilling, BookFlags flags) {
        this.name = name;
        this.version = version;
        this.bookId = bookId;
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // here.
        this.units = units;
        this.bookPageSum = bookPageSum;
        this.memberStartsBilling = memberStartsBilling;
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public List<String> getUnits() {
        return units;
    }

    public void setUnits(List<String> units) {
        this.units = units;
    }

    public int getBookPageSum() {
        return bookPageSum;
    }

    public void setBookPageSum(int bookPageSum) {
        this.bookPageSum = bookPageSum;
    }

    public int getMemberStartsBilling() {
        return memberStartsBilling;
    }

    public void setMemberStartsBilling(int memberStartsBilling) {
        this.memberStartsBilling = memberStartsBilling;
    }

    public BookFlags getFlags() {
        return flags;
    }

    public void setFlags(BookFlags flags) {
        this.flags = flags;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    //画板缓存文件名的前缀, 每本书各自一份
    public String getCachePrefix() {
        // The prefix is a slash followed by bookId, e.g. bookId b12 gives /b12; an unset bookId
        // gives /null.
        return "/" + bookId;
    }
}
