/*
 * Description of a stored file: where it can be downloaded, its MD5, size, original name, uuid and
 * type code.
 */
package com.selroria.lubanmobile.entity;

import java.io.Serializable;
import java.util.List;

public class FileMetaInfo implements Serializable {
	/** 下载地址 */
	public List<String> downloadUrls;
	/** 文件的md5编码 */
	public String fileMD5;
	/** 文件大小 */
	public long fileSize;
	/** 文件的初始文件名*/  
	public String fileName;
	/** 文件标识码*/
	public String fileUUID;
	/** 文件类型*/
	public Integer fileType;
}
