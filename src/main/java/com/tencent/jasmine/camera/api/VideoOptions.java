package com.tencent.jasmine.camera.api;

/**
 * 一次录像的参数。
 */
public class VideoOptions {
    private final String videoPath;
    private final boolean enableAudio;
    /** 毫秒，-1 不限 */
    private final int maxVideoDuration;
    /** -1 不固定帧率 */
    private final int suggestedFps;

    public VideoOptions(String videoPath, boolean enableAudio, int maxVideoDuration, int suggestedFps) {
        this.videoPath = videoPath;
        this.enableAudio = enableAudio;
        this.maxVideoDuration = maxVideoDuration;
        this.suggestedFps = suggestedFps;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public boolean isEnableAudio() {
        return enableAudio;
    }

    public int getMaxVideoDuration() {
        return maxVideoDuration;
    }

    public int getSuggestedFps() {
        return suggestedFps;
    }

    @Override
    public String toString() {
        return "VideoOptions{videoPath=" + videoPath + ", enableAudio=" + enableAudio
                + ", maxVideoDuration=" + maxVideoDuration + ", suggestedFps=" + suggestedFps + "}";
    }
}
