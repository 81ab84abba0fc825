/*
 * Supplies upload addresses to the HTTP uploader. It turns the uploader's file descriptors into
 * requests to ApplyUploadUrlJob, in batches of at most 20, and merges every response into one map
 * keyed by file MD5.
 */
package com.selroria.lbcommon.network.upload;

import com.selroria.lubanmobile.entity.FileUploadAddress;
import com.selroria.lubanmobile.upload.HttpUploadJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LbUploadAdapter implements HttpUploadJob.UploadAddressProvider {

    @Override
    public Map<String, FileUploadAddress> applyUploadAddress(List<HttpUploadJob.UploadAddressProvider.UploadFileDescriptor> lstFileMd5) throws Exception {
        // Null or empty input is rejected up front rather than producing an empty map.
        if (lstFileMd5 == null || lstFileMd5.isEmpty()) {
            throw new IllegalArgumentException("lstFileMd5 is empty !");
        }

        Map<String, FileUploadAddress> mapUploadAddress = new HashMap<String, FileUploadAddress>();

        //每次最多申请20个.
        final int ONCE_COUNT = 20;
        // Ceiling division: 45 files give 45/20 = 2 full blocks plus 1 for the remainder of 5, so
        // three requests of 20, 20 and 5.
        int totalBlocks = lstFileMd5.size() / ONCE_COUNT + (lstFileMd5.size() % ONCE_COUNT != 0 ? 1 : 0);
        for (int i = 0; i < totalBlocks; ++i) {
            ApplyUploadUrlEvent.Arg arg = new ApplyUploadUrlEvent.Arg();
            arg.lstFile = new ArrayList<>();
            for (int k = 0; k < ONCE_COUNT; ++k) {
                int index = i * ONCE_COUNT + k;
                // Only the last block can run past the end, and the break leaves it short.
                if (index >= lstFileMd5.size()) {
                    break;
                }
                ApplyUploadUrlEvent.UploadInfo uploadInfo = new ApplyUploadUrlEvent.UploadInfo();
                uploadInfo.fileMd5 = lstFileMd5.get(index).fileMd5;
                uploadInfo.fileSize = lstFileMd5.get(index).fileSize;
                uploadInfo.fileName = lstFileMd5.get(index).fileName;
                arg.lstFile.add(uploadInfo);
            }
            ApplyUploadUrlEvent.Res res = ApplyUploadUrlJob.getUploadUrl(arg);
            // A block answered with no addresses aborts the whole call, and addresses already
            // gathered from earlier blocks are lost with it.
            if (res == null || res.lstUploadAddr == null || res.lstUploadAddr.size() <= 0) {
                throw new RuntimeException("getUploadUrl return null!");
            } else {
                for (ApplyUploadUrlEvent.UploadAddress addr : res.lstUploadAddr) {
                    FileUploadAddress uploadAddress = new FileUploadAddress();
                    uploadAddress.fileMd5 = addr.fileMd5;
                    uploadAddress.fileUUID = addr.uuid;
                    uploadAddress.uploadUrls = new ArrayList<String>(); //地址直接赋值到集合中。
                    uploadAddress.uploadUrls.add(addr.url);
                    uploadAddress.offset = addr.offset;
                    // Entries are keyed by the MD5 the server returns, so files sharing an MD5 end
                    // up with one entry, the later one winning.
                    mapUploadAddress.put(addr.fileMd5, uploadAddress);
                }
            }
        }

        return mapUploadAddress;

    }

}
