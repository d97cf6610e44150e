package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): download callbacks, run on the main thread;
 * progress is a percent, total the length in bytes (-1 when unknown).
 */
public abstract class DownloadFileListener {

    public void onStart() {
    }

    public abstract void onProgress(Integer value, long total);

    public abstract void done(String savePath, BmobException e);
}
