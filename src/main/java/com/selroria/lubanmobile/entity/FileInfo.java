package com.selroria.lubanmobile.entity;

import java.io.Serializable;

/**
 * 文件下载信息
 */
public class FileInfo implements Serializable {
	/**
	 * 文件在临时文件夹中的文件名
	 */
	public String tempFileName;
	/**
	 * 文件在另存文件夹中的文件名
	 */
	public String finalFileName;
	
	/** 文件描述信息 */
	public FileMetaInfo fileMetaInfo = null;
	/** 文件存储信息 */
	public FileKeyInfo fileKeyInfo = null;

}
