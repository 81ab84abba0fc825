/*
 * Connects the generic downloader and the image loader to the file-address service; both entry
 * points build an Arg and call ApplyDownloadUrlJob.getDownloadUrl with version 0. applyDownload
 * asks about one file and keeps only the first returned entry. fetch asks about many and hands
 * back the whole list together with the call status.
 */
package com.selroria.lbcommon.network.download;

import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class LbDownloadAdapter implements FileDownloader.FileMetaProvider, ImageLoaderHelper.ImageFetcher {
	@Override
	public FileMetaInfo applyDownload(FileKeyInfo fileKeyInfo) throws Throwable {
		FileMetaInfo fileMetaInfo = null;
		// An invalid key skips the request and returns null, and so does any failed or empty
		// response.
		if (FileDownloader.isValidKeyInfo(fileKeyInfo)) {
			ApplyDownloadUrlEvent.Arg arg = new ApplyDownloadUrlEvent.Arg();
			arg.fileUUIDList = new ArrayList<String>();
			arg.fileUUIDList.add(fileKeyInfo.fileUUID);
			arg.fileType = fileKeyInfo.fileType;
			ApplyDownloadUrlEvent.Res res = ApplyDownloadUrlJob.getDownloadUrl(arg, 0);
			if (res.isSucc && res.fileInfoList != null && !res.fileInfoList.isEmpty()) {
				fileMetaInfo = res.fileInfoList.get(0);
			} else {
				Logger.log("dev", "getDownloadUrl faild!");
			}
		}
		return fileMetaInfo;
	}

	/**
	 * The download addresses of several images at once, for ImageLoaderHelper.
	 */
	@Override
	public FetchResult fetch(List<String> uuids, Integer fileType) {
		ApplyDownloadUrlEvent.Arg arg = new ApplyDownloadUrlEvent.Arg();
		// Copying into a new list keeps the caller's list out of the request, and a null uuids
		// list throws a NullPointerException here.
		arg.fileUUIDList = new ArrayList<String>(uuids);
		arg.fileType = fileType;
		ApplyDownloadUrlEvent.Res res = ApplyDownloadUrlJob.getDownloadUrl(arg, 0);
		FetchResult result = new FetchResult();
		result.fill(res);
		// On failure fileInfoList is null, so files is null while result still carries the failed
		// status.
		result.files = res.fileInfoList;
		return result;
	}
}
