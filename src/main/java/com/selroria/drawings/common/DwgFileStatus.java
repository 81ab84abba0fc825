package com.selroria.drawings.common;

import com.selroria.drawings.jobparam.GetDwgFileListEvent;

/**
 * Pairs a file name and a count with an update status from GetDwgFileListEvent.
 */
public class DwgFileStatus {
	public GetDwgFileListEvent.UpdateStatus updateStatus;
	public String fileName;
	public int count;

}
