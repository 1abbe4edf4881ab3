/*
 * Serializable holder for one recording, with its duration, file path, name and save date, and
 * plain getters and setters. VoiceStorage saves lists of these to disk through Java serialization.
 * The fixed serialVersionUID keeps the class's serialization version constant.
 */
package com.welvetra.svoice.model;

import java.io.Serializable;

/**
 *用于存储语音的相关文件数据
 *1.文件名称
 *2.文件保存路径
 *3.文件保存日期
 *4.文件录音时长
 * */

public class VoiceRecord implements Serializable {
    //序列化实现
    private static final long serialVersionUID = 1L;
    /**
     * Units for duration and saveDate are set by callers.
     */
    private long duration;
    private String filePath;
    private String name;

    private long saveDate;
    public long getDuration() {
        return duration;
    }
    public String getFilePath() {
        return filePath;
    }
    public String getName() {
        return name;
    }
    public long getSaveDate() {
        return saveDate;
    }
    public void setDuration(long duration) {
        this.duration = duration;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setSaveDate(long saveDate) {
        this.saveDate = saveDate;
    }

}
