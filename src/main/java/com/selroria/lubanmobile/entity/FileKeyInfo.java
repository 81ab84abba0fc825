/*
 * Storage key for a file: its uuid and a type code that defaults to 2, the project-file type.
 */
package com.selroria.lubanmobile.entity;

import java.io.Serializable;

public class FileKeyInfo implements Serializable {
	/**
	 * 文件所属类型：工程文件
	 */
	public static final int FILE_TYPE_PROJECT_FILE = 2;

	public String fileUUID;
	public Integer fileType = FILE_TYPE_PROJECT_FILE;
}
