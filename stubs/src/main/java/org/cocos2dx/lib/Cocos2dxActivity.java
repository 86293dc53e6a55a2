/*
 * Stand-in for cocos2d-x's Cocos2dxActivity (the engine is not part of this project): an Activity
 * whose frame, the one the game draws in, is its content view, and one thread of its own that
 * stands for the GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxActivity extends Activity {
    protected FrameLayout mFrameLayout = null;

    private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GLThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
    }

    /**
     * Cocos2d-x queues the runnable on its GLSurfaceView's render thread; here a daemon
     * single-thread executor runs it, with no GL context.
     */
    public void runOnGLThread(Runnable runnable) {
        mGLThread.execute(runnable);
    }
}
