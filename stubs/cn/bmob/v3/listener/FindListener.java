package cn.bmob.v3.listener;

import java.util.List;

import cn.bmob.v3.exception.BmobException;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): callback, run on the main thread.
 */
public abstract class FindListener<T> {

    public abstract void done(List<T> list, BmobException e);
}
