package com.selroria.drawings.common;

import com.selroria.drawings.jobparam.GetDwgFileListEvent;

/**
 * Pairs a server uuid and a file type with an update status from GetDwgFileListEvent.
 */
public class DwgFileStatus {
	public GetDwgFileListEvent.UpdateStatus updateStatus;
	public String serverUuid;
	public int fileType;

}
