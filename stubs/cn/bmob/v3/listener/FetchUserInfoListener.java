package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): callback, run on the main thread.
 */
public abstract class FetchUserInfoListener<T> {

    public abstract void done(T user, BmobException e);
}
