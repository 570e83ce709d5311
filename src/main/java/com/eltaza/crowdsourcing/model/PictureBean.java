/*
 * Serializable record of one captured photo or video: its local and cloud file names, ids, GPS fix
 * (latitude, longitude, accuracy, direction, provider), and recording start and end times in both
 * GPS and system time. The nested Builder collects the same values and build() copies each one
 * into a new bean through the bean's setters. Latitude and longitude use -1 to mean no fix, which
 * isLocateSuccces checks. The duration getters use the explicit duration when it is positive and
 * otherwise fall back to the span between the system start and end times.
 */
package com.eltaza.crowdsourcing.model;

import com.eltaza.crowdsourcing.other.TimeUtil;

import java.io.Serializable;

public class PictureBean implements Serializable {

    /**
     * Explicit duration in milliseconds; getDurationShow divides it by 1000. Zero or negative
     * makes both duration getters use the system-time span instead. The field is public, so it can
     * be assigned without going through setDuration.
     */
    public double duration = 0;

    private String mPictureId;
    private int mMediaType = 0;
    /**
     * Both the local URL and the cloud file name start as empty strings here, but build()
     * overwrites them with null when the matching builder methods were not called.
     */
    private String mLocalUrl = "";
    private String mCloudFileName = "";//云端文件名
    private long mOrderId;
    private long mSubId;
    private long mPicFileSize;
    /**
     * -1 is the no-fix sentinel for both coordinates and matches the Builder's default, so a bean
     * built without picLat/picLng reports no location.
     */
    private double mPicLat = -1;
    private double mPicLng = -1;
    private long mTimestamp;
    /**
     * Defaults to true here and in the Builder, so a record counts as encrypted unless a caller
     * clears the flag.
     */
    private boolean isEncrypted = true;
    private int mType;
    private int mEntryGroup;
    private float accuracy = 0f;
    private double direction = 0; //方向
    private String gpsProvider = "";
    private long mPid;
    private long mStartGpsTime = 0; //录像开始时的gps时间
    private long mEndGpsTime = 0; //录像结束时的gps时间
    private long mStartSystemTime = 0; //录像开始时的系统时间,单位毫秒
    private long mEndSystemTime = 0; //录像结束时的系统时间,单位毫秒

    public String getLocalUrl() {
        return mLocalUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.mLocalUrl = localUrl;
    }

    public double getPicLat() {
        return mPicLat;
    }

    public void setPicLat(double picLat) {
        this.mPicLat = picLat;
    }

    public double getPicLng() {
        return mPicLng;
    }

    public void setPicLng(double picLng) {
        this.mPicLng = picLng;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public int getEntryGroup() {
        return mEntryGroup;
    }

    public void setEntryGroup(int entryGroup) {
        this.mEntryGroup = entryGroup;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean encrypted) {
        isEncrypted = encrypted;
    }

    public String getPictureId() {
        return mPictureId;
    }

    public void setPictureId(String pictureId) {
        this.mPictureId = pictureId;
    }

    /**
     * Both coordinates must differ from -1; a fix with only one coordinate fails the check. A real
     * coordinate of exactly -1 reads as not located, while 0,0 reads as located.
     */
    public boolean isLocateSuccces() {
        if (mPicLat != -1 && mPicLng != -1) {
            return true;
        }
        return false;
    }

    public long getPicFileSize() {
        return mPicFileSize;
    }

    public void setPicFileSize(long picFileSize) {
        this.mPicFileSize = picFileSize;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public double getDirection() {
        return direction;
    }

    public void setDirection(double direction) {
        this.direction = direction;
    }

    public String getGpsProvider() {
        return gpsProvider;
    }

    public void setGpsProvider(String gpsProvider) {
        this.gpsProvider = gpsProvider;
    }

    public long getPid() {
        return mPid;
    }

    public void setPid(long pid) {
        mPid = pid;
    }

    public long getOrderId() {
        return mOrderId;
    }

    public void setOrderId(long orderId) {
        this.mOrderId = orderId;
    }

    public long getSubId() {
        return mSubId;
    }

    public void setSubId(long subId) {
        this.mSubId = subId;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getMediaType() {
        return this.mMediaType;
    }

    public void setMediaType(int meidaType) {
        this.mMediaType = meidaType;
    }

    /**
     * The cast binds before the division, so the value is cut to whole milliseconds and then to
     * whole seconds: 125500.9 gives 125 seconds and "02:05". With no explicit duration, the
     * system-time span is used instead. If both times were left at 0, or the end is before the
     * start, formatSeconds gets zero or less and returns "00:00".
     */
    public String getDurationShow() {
        String durationShow = "";
        if (this.duration > 0) {
            durationShow = TimeUtil.formatSeconds((long) duration / 1000);
        }else {
            durationShow = TimeUtil.formatSeconds((mEndSystemTime - mStartSystemTime)/1000);
        }
        return durationShow;
    }

    /**
     * Returns milliseconds in both branches: the explicit value when it is positive, otherwise end
     * minus start system time. That span is 0 when neither time was set.
     */
    public double getDuration() {
        if (this.duration > 0) {
            return duration;
        } else {
            return mEndSystemTime - mStartSystemTime;
        }
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public long getStartGpsTime() {
        return mStartGpsTime;
    }

    public void setStartGpsTime(long startGpsTime) {
        this.mStartGpsTime = startGpsTime;
    }

    public long getEndGpsTime() {
        return mEndGpsTime;
    }

    public void setEndGpsTime(long endGpsTime) {
        this.mEndGpsTime = endGpsTime;
    }

    public String getCloudFileName() {
        return mCloudFileName;
    }

    public void setCloudFileName(String cloudFileName) {
        this.mCloudFileName = cloudFileName;
    }

    public long getStartSystemTime() {
        return mStartSystemTime;
    }

    public void setStartSystemTime(long startSystemTime) {
        this.mStartSystemTime = startSystemTime;
    }

    public long getEndSystemTime() {
        return mEndSystemTime;
    }

    public void setEndSystemTime(long endSystemTime) {
        this.mEndSystemTime = endSystemTime;
    }

    /**
     * Fluent builder: each method stores one value and returns this. build() makes a fresh bean on
     * every call, so one builder can produce several beans. The defaults match the bean's, except
     * that localUrl and cloudFileName stay null until they are set.
     */
    public static class Builder {
        private String mLocalUrl;
        private double mPicLat = -1;
        private double mPicLng = -1;
        private long mTimestamp;
        private String mId;
        private boolean isEncrypted = true;
        private long mPicFileSize;

        private int mEntryGroup;
        private long mPid;

        private long mStartGpsTime = 0; //录像开始时的gps时间
        private long mEndGpsTime = 0; //录像结束时的gps时间
        private long mStartSystemTime = 0; //录像开始时的系统时间,单位毫秒
        private long mEndSystemTime = 0; //录像结束时的系统时间,单位毫秒
        public double duration = 0;

        private long mOrderId;
        private long mSubId;
        private int mType;
        private int mMediaType = 0;
        private String cloudFileName;
        private float accuracy = 0f;
        private double direction = 0; //方向
        private String gpsProvider = "";

        public Builder orderId(long orderId) {
            this.mOrderId = orderId;
            return this;
        }

        public Builder subId(long subId) {
            this.mSubId = subId;
            return this;
        }

        public Builder type(int type) {
            this.mType = type;
            return this;
        }

        public Builder duration(double duration) {
            this.duration = duration;
            return this;
        }

        public Builder startGpsTime(long startGpsTime) {
            this.mStartGpsTime = startGpsTime;
            return this;
        }

        public Builder entryGroup(int entryGroup) {
            this.mEntryGroup = entryGroup;
            return this;
        }

        public Builder endGpsTime(long endGpsTime) {
            this.mEndGpsTime = endGpsTime;
            return this;
        }

        public Builder endSystemTime(long endSystemTime) {
            this.mEndSystemTime = endSystemTime;
            return this;
        }

        public Builder startSystemTime(long startSystemTime) {
            this.mStartSystemTime = startSystemTime;
            return this;
        }

        public Builder mediaType(int mediaType) {
            this.mMediaType = mediaType;
            return this;
        }

        public Builder localUrl(String localUrl) {
            mLocalUrl = localUrl;
            return this;
        }

        public Builder cloudFileName(String cloudFileName) {
            this.cloudFileName = cloudFileName;
            return this;
        }

        public Builder picLat(double picLat) {
            this.mPicLat = picLat;
            return this;
        }

        public Builder picLng(double picLng) {
            this.mPicLng = picLng;
            return this;
        }

        public Builder timeStamp(long timestamp) {
            this.mTimestamp = timestamp;
            return this;
        }

        public Builder encrypted(boolean encrypted) {
            this.isEncrypted = encrypted;
            return this;
        }

        /**
         * Stored as mId and passed to setPictureId in build().
         */
        public Builder pictrueId(String picture) {
            this.mId = picture;
            return this;
        }

        public Builder fileSize(long picFileSize) {
            this.mPicFileSize = picFileSize;
            return this;
        }

        /**
         * Named like a bean setter but returns the builder for chaining.
         */
        public Builder setAccuracy(float acc) {
            this.accuracy = acc;
            return this;
        }

        public Builder setDirection(double direction) {
            this.direction = direction;
            return this;
        }

        public Builder setGpsProvider(String gpsProvider) {
            this.gpsProvider = gpsProvider;
            return this;
        }

        /**
         * Also copies the time range and the duration, so a built bean's duration fallback behaves
         * the same as one filled in by hand.
         */
        public PictureBean build() {
            PictureBean pictureBean = new PictureBean();
            pictureBean.setEncrypted(isEncrypted);
            pictureBean.setLocalUrl(mLocalUrl);
            pictureBean.setPicLat(mPicLat);
            pictureBean.setPicLng(mPicLng);
            pictureBean.setTimestamp(mTimestamp);
            pictureBean.setPictureId(mId);
            pictureBean.setPicFileSize(mPicFileSize);
            pictureBean.setAccuracy(accuracy);
            pictureBean.setDirection(direction);
            pictureBean.setGpsProvider(gpsProvider);

            pictureBean.setType(mType);
            pictureBean.setMediaType(mMediaType);
            pictureBean.setCloudFileName(cloudFileName);
            pictureBean.setPid(mPid);
            pictureBean.setOrderId(mOrderId);
            pictureBean.setSubId(mSubId);
            pictureBean.setStartGpsTime(mStartGpsTime);
            pictureBean.setEndGpsTime(mEndGpsTime);
            pictureBean.setStartSystemTime(mStartSystemTime);
            pictureBean.setEndSystemTime(mEndSystemTime);
            pictureBean.setDuration(duration);
            pictureBean.setEntryGroup(mEntryGroup);
            return pictureBean;
        }
    }
}
