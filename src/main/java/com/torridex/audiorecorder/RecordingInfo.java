/*
 * Holds the details of one recording and copies them into ContentValues under fixed column keys.
 * The id is not part of the constructor or of those values; it stays 0 until setId is called.
 */
package com.torridex.audiorecorder;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordingInfo {
    private long id;
    private int quality;
    private Date startTime;
    private int duration;
    private long fileSize;
    private String fileName;
    private boolean newItem;

    /**
     * Clears the target first, so a reused ContentValues holds exactly these six keys and never an
     * id.
     */
    public void fillContentValues(ContentValues contentValues){
        contentValues.clear();
        contentValues.put("f_quality", this.quality);
        contentValues.put("f_duration", this.duration);
        // The start time is stored as text in year-month-day hour:minute:second.millis form,
        // formatted with a new formatter on each call.
        contentValues.put("f_start_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(this.startTime));
        contentValues.put("f_file_name", this.fileName);
        // The boolean is stored as 1 or 0.
        contentValues.put("f_new_item", this.newItem ? 1 : 0);
        contentValues.put("f_file_size", this.fileSize);
    }
    
    public RecordingInfo(int quality, Date startTime, int duration, String fileName, boolean newItem, long fileSize){
        this.quality = quality;
        this.duration = duration;
        this.startTime = startTime;
        this.fileName = fileName;
        this.newItem = newItem;
        this.fileSize = fileSize;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public int getDuration() {
        return this.duration;
    }

    public String getFileName() {
        return this.fileName;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public long getId() {
        return this.id;
    }

    public int getQuality() {
        return this.quality;
    }

    public void setStartTime(Date date) {
        this.startTime = date;
    }

    public void setDuration(int i) {
        this.duration = i;
    }

    public void setFileName(String str) {
        this.fileName = str;
    }

    public void setFileSize(long size){this.fileSize = size;}

    public void setId(long id){this.id = id;}
}
