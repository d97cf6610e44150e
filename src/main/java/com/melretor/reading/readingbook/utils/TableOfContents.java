/*
 * Two-level catalog: a list of sections, each with a title, a page count, a link target and its
 * own item list, where each item pairs a title with a page number. Every accessor is a plain
 * getter or setter with no checks, so titles and href start null and the counts start at 0.
 */
package com.melretor.reading.readingbook.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalog of sections, each holding its own items; both lists start empty and are never null at
 * construction.
 */
public class TableOfContents {

    /**
     * Public and mutable, so callers may add or remove sections directly.
     */
    public List<CatalogSection> sections = new ArrayList<>();

    public static class CatalogSection {
        private String title;
        private int pageCount;
        private String href;
        /**
         * Public like sections, so items are added straight to the list; there is no setter.
         */
        public List<CatalogItem> items = new ArrayList<>();

        public String getTitle() {
            return title;
        }

        public int getPageCount() {
            return pageCount;
        }

        public String getHref() {
            return href;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        public void setHref(String href) {
            this.href = href;
        }
    }

    public static class CatalogItem {
        private String title;
        /**
         * Stays 0 if setPage is never called.
         */
        private int page;

        public String getTitle() {
            return title;
        }

        public int getPage() {
            return page;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setPage(int page) {
            this.page = page;
        }
    }
}
