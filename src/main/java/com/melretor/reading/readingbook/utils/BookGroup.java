/*
 * One named bookshelf group; entries starts empty and is filled directly by callers.
 */
package com.melretor.reading.readingbook.utils;

import java.util.ArrayList;
import java.util.List;

public class BookGroup {
    public String name;
    public List<BookEntry> entries = new ArrayList<>();
}
