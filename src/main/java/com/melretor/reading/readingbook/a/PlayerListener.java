/*
 * Single-method callback that PlayerManager's registered listeners implement to learn a clip has
 * finished.
 */
package com.melretor.reading.readingbook.a;

/**
 * PlayerManager 播放完一段音频 (到结束时间或文件结尾) 时回调
 */
public interface PlayerListener {
    void onPlaybackEnded();
}
