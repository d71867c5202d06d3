/*
 * Represents one image-load request: a URL, a cache directory, a status that moves through WAIT,
 * LOADING and LOADED, and a callback Runnable. The status accessors are synchronized so threads
 * see each other's updates; the URL, directory and callback are fixed at construction. getRunnable
 * never returns null.
 */
package tw.fenvilix.lib.img;

import java.io.File;

/**
 * 画像読み込みのリクエストを表すクラス
 * 
 */
public final class Request {

    public static enum Status {
        WAIT,
        LOADING,
        LOADED,
    }
    
    /**
     * Starts at WAIT; nothing here enforces the order of transitions.
     */
    private Status mStatus = Status.WAIT;
    private final String mUrl;
    private final File mCacheDir;
    private final Runnable mRunnable;

    public Request(final String url, final File cacheDir) {
        mUrl = url;
        mCacheDir = cacheDir;
        mRunnable = getDefaultRunnable();
    }
    
    /**
     * runnable may be null; getRunnable then supplies a no-op.
     */
    public Request(final String url, final File cacheDir, final Runnable runnable) {
        mUrl = url;
        mCacheDir = cacheDir;
        mRunnable = runnable;
    }

    public synchronized void setStatus(final Status status) {
        mStatus = status;
    }
    
    public synchronized Status getStatus() {
        return mStatus;
    }
    
    public String getUrl() {
        return mUrl;
    }
    
    public File getCacheDir() {
        return mCacheDir;
    }

    public Runnable getRunnable() {
        // Each call with a null callback builds a fresh no-op Runnable.
        return (mRunnable != null) ? mRunnable : getDefaultRunnable();
    }
    
    public Runnable getDefaultRunnable() {
        return new Runnable() {
            
            @Override
            public void run() {
            }
        };
    }
}
