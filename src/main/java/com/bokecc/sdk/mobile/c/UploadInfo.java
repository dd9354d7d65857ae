package com.bokecc.sdk.mobile.c;

/**
 * One video to upload: the account, the file and its title, and what the cloud tells about it
 * (the video id and the address its bytes go to).
 */
public class UploadInfo {
    private final String userId;
    private final String title;
    private final String filePath;
    private String videoId;
    private String server;

    public UploadInfo(String userId, String title, String filePath) {
        this.userId = userId;
        this.title = title;
        this.filePath = filePath;
    }

    public String getUserId() {
        return userId;
    }

    public String getTitle() {
        return title;
    }

    public String getFilePath() {
        return filePath;
    }

    /** The cloud's id of the video, known once the upload is prepared. */
    public String getVideoId() {
        return videoId;
    }

    void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    String getServer() {
        return server;
    }

    void setServer(String server) {
        this.server = server;
    }
}
