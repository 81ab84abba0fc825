/*
 * Lists upload states, each pairing an integer code, returned by getCode, with a Chinese display
 * label.
 */
package com.selroria.mylubancommon.helper;

/**
 * 上传状态
 */
public enum UploadStatus {
    DEFAULT(0, "初始状态"),
    UPLOADING(1, "上传中"),
    FAILED(2, "上传失败"),
    FILE_MISSING(3, "文件丢失"),
    MARK_UNMATCH(4, "类型不匹配");

    private int code;
    private String label;

    UploadStatus(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }
}
