package com.tencent.jasmine.camera.core.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 相机操作专用的后台线程。最近创建的 worker 的 Handler 通过 getHandler() 公开，释放后为 null。
 */
public class CameraWorker {
    private static volatile HandlerThread current;
    private static volatile Handler handler;

    private final HandlerThread thread = new HandlerThread("CameraWorker");

    public CameraWorker() {
        thread.start();
        handler = new Handler(thread.getLooper());
        current = thread;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static boolean isCameraThread(Thread t) {
        return t == current;
    }

    /** 处理完已排队的任务后结束线程 */
    public void release() {
        thread.quitSafely();
        if (current == thread) {
            current = null;
            handler = null;
        }
    }
}
