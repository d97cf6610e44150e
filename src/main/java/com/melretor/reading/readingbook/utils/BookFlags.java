/*
 * Immutable set of five integer switches read through getters. Nothing checks the values, so
 * callers decide how to treat anything other than 1.
 */
package com.melretor.reading.readingbook.utils;

/**
 * configuration.json 里的五个练习开关, 1 表示开启
 */
public class BookFlags {
    private int wordSorting;
    private int englishTranslation;
    private int fillBlank;
    private int dictation;
    private int followUp;

    public BookFlags(int wordSorting, int englishTranslation, int fillBlank, int dictation, int followUp) {
        this.wordSorting = wordSorting;
        this.englishTranslation = englishTranslation;
        this.fillBlank = fillBlank;
        this.dictation = dictation;
        this.followUp = followUp;
    }

    public int getWordSorting() {
        return wordSorting;
    }

    public int getEnglishTranslation() {
        return englishTranslation;
    }

    public int getFillBlank() {
        return fillBlank;
    }

    public int getDictation() {
        return dictation;
    }

    public int getFollowUp() {
        return followUp;
    }

    //单词拼读没有自己的开关, 与听写共用同一个单词文件
    public int getWordSpell() {
        // Returns the dictation value, so turning dictation off in the configuration also turns
        // off word spelling.
        return dictation;
    }
}
