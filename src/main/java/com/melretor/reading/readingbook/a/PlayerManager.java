/*
 * Plays one audio clip at a time through a single shared MediaPlayer reached via getInstance. play
 * stops any current clip, prepares a new player synchronously, seeks to the start and, when an end
 * time is given, polls the position every 20 ms on a main-looper handler. Reaching the end time
 * and the file's own completion both lead to playbackEnded, which stops the player and then
 * notifies a copy of the listener list. Speed and pitch are kept between clips and applied to
 * every new player.
 */
package com.melretor.reading.readingbook.a;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.Bmob;

/**
 * 音频播放: 播放文件或 assets 中的一段 (开始到结束毫秒, 0,0 为整个文件), 可变速
 */
public class PlayerManager {

    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static PlayerManager instance;

    private MediaPlayer player;
    private long endTime;
    private float speed = 1f;
    private float pitch = 1f;
    private List<PlayerListener> listeners = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());

    //到达结束时间就停止并通知
    private Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            if (player == null)
                return;
            // The position is checked only every 20 ms, so a clip can run up to about 20 ms past
            // endTime before it stops.
            if (player.getCurrentPosition() >= endTime)
                playbackEnded();
            else
                handler.postDelayed(this, 20);
        }
    };

    public static synchronized PlayerManager getInstance() {
        if (instance == null)
            instance = new PlayerManager();
        return instance;
    }

    public void play(String path, long start, long end) {
        // stop removes any pending end check and releases the previous player first, so two clips
        // never overlap and an old poll cannot end the new clip.
        stop();
        endTime = end;
        player = new MediaPlayer();
        try {
            if (path.startsWith(ASSET_PREFIX))
                player.setDataSource(assetFile(path.substring(ASSET_PREFIX.length())));
            else
                player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            player = null;
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playbackEnded();
            }
        });
        if (start > 0)
            player.seekTo((int) start);
        applySpeed();
        player.start();
        // With end 0 no poll runs and only the completion listener ends the clip, e.g. play(path,
        // 0, 0) plays the whole file.
        if (end > 0)
            handler.postDelayed(endCheck, 20);
    }

    public void setPlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
        if (player != null)
            applySpeed();
    }

    public void stop() {
        handler.removeCallbacks(endCheck);
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    //页面的视图还没建好时 ReadBookFragment 会传来 null, 不收
    public void addPlayerEventListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removePlayerEventListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    public void clearPlayerEventListeners() {
        listeners.clear();
    }

    private void applySpeed() {
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(pitch));
    }

    /**
     * Stopping before the callbacks means a listener that calls play for the next clip gets a
     * fresh player that this method will not release afterwards.
     */
    private void playbackEnded() {
        stop();
        //回调里可能增删监听或开始下一段
        for (PlayerListener listener : new ArrayList<>(listeners))
            listener.onPlaybackEnded();
    }

    //MediaPlayer 不能直接播放 assets 中压缩存放的文件, 先复制到缓存目录
    private String assetFile(String name) {
        // Slashes in the asset path become underscores, so units/a.mp3 is cached as
        // asset_units_a.mp3; an existing copy is reused without checking its content.
        String file = Bmob.getApplicationContext().getCacheDir() + "/asset_" + name.replace('/', '_');
        if (!new File(file).exists())
            ResourceUtils.copyFileFromAssets(name, file);
        return file;
    }
}
