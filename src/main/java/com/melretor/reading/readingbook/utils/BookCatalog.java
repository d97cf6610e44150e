/*
 * Top-level bookshelf list; groups starts empty and callers add BookGroup entries to it directly.
 */
package com.melretor.reading.readingbook.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架目录: 按版本分组的课本
 */
public class BookCatalog {
    public List<BookGroup> groups = new ArrayList<>();
}
