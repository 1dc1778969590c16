/*
 * Tracks one downloadable file: it extends ExpandFiles with a local path, resume offset, progress,
 * downloaded byte count and state. Both constructors fill the inherited fields, either with empty
 * strings and id 0 or from a given file, then reset the local fields. Equality uses the local
 * path, or the id when neither item has a path.
 */
package com.talverio.download;

import android.text.TextUtils;

import com.talverio.bean.BeanExpandTask;

public class ExpandFileItem extends BeanExpandTask.ExpandFiles {
    private long resumeOffset;
    private String localPath;
    private int progress;
    private long downloadedBytes;
    private int state;
    public ExpandFileItem() {
        setUrl("");
        setExtend("");
        setName("");
        setSize("");
        setMd5("");
        setId(0);
        // Here -1 means no resume offset, which is what hasResumeOffset tests, so a stored offset
        // of 0 still counts as present.
        resumeOffset = -1;
        localPath = "";
        progress = 0;
        downloadedBytes = 0;
        state = -1;
    }
    /**
     * The file must be non-null; its values are copied in through the inherited setters.
     */
    public ExpandFileItem(BeanExpandTask.ExpandFiles file) {
        setUrl(file.getUrl());
        setExtend(file.getExtend());
        setName(file.getName());
        setSize(file.getSize());
        setMd5(file.getMd5());
        setId(file.getId());
        resumeOffset = -1;
        localPath = "";
        progress = 0;
        downloadedBytes = 0;
        state = -1;
    }

    public boolean hasResumeOffset() {
        return -1 != resumeOffset;
    }

    // Same local path, or when neither has one, an equal id
    @Override
    public boolean equals(Object o) {
        boolean isSame = false;
        // The cast throws for objects of another type, and a null argument fails on the
        // getLocalPath call.
        ExpandFileItem item = (ExpandFileItem)o;
        // Both paths pick the branch, so the order of comparison does not matter.
        if (TextUtils.isEmpty(item.getLocalPath()) && TextUtils.isEmpty(this.getLocalPath())) {
            // Example: both paths empty with ids 5 and 5 gives true; paths "a" and "" go to the
            // else branch and give false.
            isSame = (item.getId() == getId());
        } else {
            isSame = TextUtils.equals(item.getLocalPath(), this.getLocalPath());
        }
        return isSame;
    }


    public void setLocalPath(String path) {
        localPath = path;
    }

    public String getLocalPath() {
        return  localPath;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setResumeOffset(long resumeOffset) {
        this.resumeOffset = resumeOffset;
    }

    public long getResumeOffset() {
        return resumeOffset;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
