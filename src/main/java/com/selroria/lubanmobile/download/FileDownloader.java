/*
 * Downloads one file over HTTP into a temporary file and then moves it to its final path, resuming
 * from the temporary file's length with a Range header, and checks the result against an MD5 from
 * the file's metadata. download() drives the flow on the calling thread: it fetches metadata
 * through a FileMetaProvider when none is set, reuses a finished earlier result, may block on a
 * mobile-data confirm dialog, then tries each URL for up to maxRetries rounds. Each attempt writes
 * the body through saveResponse or saveGzipResponse, and their integer codes decide whether to
 * stop or retry. Listeners hear of progress, success, failure and cancellation, and cancel() may
 * be called from another thread to stop the request in flight.
 */
package com.selroria.lubanmobile.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.common.AppStrings;
import com.selroria.lubanmobile.handler.FileErrorHandler;
import com.selroria.lubanmobile.entity.FileDownloadInfo;
import com.selroria.lubanmobile.entity.FileDownloadStatus;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.entity.LbExceptionInfo;
import com.selroria.lubanmobile.sync.WaitNotifyLock;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.lubanmobile.util.DeviceUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.lubanmobile.util.Md5Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RealResponseBody;

import okio.GzipSource;
import okio.Okio;

/**
 *
 * 功能: 文件下载服务
 */
public class FileDownloader
{
	private static final String TAG = FileDownloader.class.getSimpleName();

	/**
	 * Number of full rounds over the URL list, not of single requests: with two URLs and three
	 * rounds, download() makes at most six requests.
	 */
	private int maxRetries = 3;

	private String jobName;

	/**
	 * A copy-on-write list, so observers can be added from another thread while a publish method
	 * is iterating it.
	 */
	private List<DownloadListener> observers = new CopyOnWriteArrayList<>();

	private FileDownloadInfo downloadInfo;

	/**
	 * The request currently in flight; kept so cancel() and the read loops can abort it.
	 */
	private Call call = null;

	/**
	 * Records the last event published (waiting, downloading, success, failed or cancel).
	 */
	private int status = FileDownloadStatus.STATUS_WAITING;

	/**
	 * Read by the download thread and written by cancel() from any thread; the read loops poll it
	 * after every chunk.
	 */
	private volatile boolean canceled = false;

	private FileErrorHandler exceptionHandler = null;

	private FileMetaProvider adapter = null;

	/**
	 * Starts at -1 so the first computed percentage, even 0, is always reported.
	 */
	private int lastProgress = -1;

	/**
	 * The request last built by buildRequest(); saveGzipResponse attaches it to the rebuilt
	 * response.
	 */
	protected Request request;

	/**
	 * Cleared by saveResponse when the server ignores the Range header, after which every request
	 * starts from byte 0 and the temporary file is overwritten from the start.
	 */
	private boolean resumable = true;

	private DownloadOptions options;

	/**
	 * Blocks the download thread in checkNetworkAllowed() until the confirm dialog posted to the
	 * main thread is dismissed or fails to show.
	 */
	private WaitNotifyLock dialogBlocker = new WaitNotifyLock();

	/**
	 * Callbacks run on the download thread, except that cancel paths may run them on whichever
	 * thread notices the cancellation.
	 */
	public static interface DownloadListener
	{
		void onSuccess(String jobName, FileInfo fileInfo);

		void onFailed(String jobName, String errorMsg);

		void onProgress(String jobName, int progress);

		void onCancel(String jobName);

		void onApplyDownloadSuccess(String jobName, FileMetaInfo fileMetaInfo);
	}

	/**
	 * Called by applyFileMetaInfo() only when the file info carries no metadata; any Throwable it
	 * throws makes download() fail.
	 */
	public static interface FileMetaProvider
	{
		/**
		 * request to fill file meta info from server
		 *
		 * @param fileKeyInfo
		 * @return
		 */
		FileMetaInfo applyDownload(FileKeyInfo fileKeyInfo)
				throws Throwable;
	}

	/**
	 * @param jobName
	 * @param fileInfo
	 */
	public FileDownloader(String jobName, FileInfo fileInfo)
	{
		// Throws IllegalArgumentException through init() when the file info or its final file name
		// is invalid.
		init(jobName, new FileDownloadInfo(fileInfo));
	}

	/**
	 * initializes fields
	 *
	 * @param jobName
	 * @param downloadInfo
	 */
	void init(String jobName, FileDownloadInfo downloadInfo)
	{
		// Validation runs before any field is set, so a rejected input leaves no half-built
		// downloader; prepareFileNames may also fill in the temporary file name.
		if (!isValidFileInfo(downloadInfo) || !prepareFileNames(downloadInfo))
		{
			throw new IllegalArgumentException("input param is invalid!");
		}
		this.jobName = jobName;
		this.downloadInfo = downloadInfo;
	}

	public void addObserver(DownloadListener observer)
	{
		if (observer == null)
		{
			Logger.log("marlo", "observer is null!", new Throwable());
			throw new IllegalArgumentException("observer is null!");
		}
		// A duplicate registration is logged and ignored, so each observer receives each event
		// once.
		if (!observers.contains(observer))
		{
			observers.add(observer);
		}
		else
		{
			Logger.log(TAG, "observer:" + observer + " is existed!");
		}
	}

	public void setExceptionHandler(FileErrorHandler exceptionHandler)
	{
		this.exceptionHandler = exceptionHandler;
	}

	public void setAdapter(FileMetaProvider adapter)
	{
		assert (downloadInfo != null);
		// file meta info not set
		if (downloadInfo.fileMetaInfo == null && adapter == null)
		{
			Logger.log(TAG, "adapter can not be set as null,because file meta info is null!", new Throwable());
			throw new IllegalArgumentException("adapter can not be set as null,because file meta info is null!");
		}
		this.adapter = adapter;
	}

	public void setOptions(DownloadOptions options)
	{
		this.options = options;
	}

	/**
	 * When true, both the failure and the cancel paths delete the partial temporary file, so the
	 * next download starts from zero instead of resuming.
	 */
	private boolean deleteTempOnFail = false;

	public void setDeleteTempOnFail(boolean deleteTempOnFail)
	{
		this.deleteTempOnFail = deleteTempOnFail;
	}

	/**
	 * note: this method can not be called in UI thread
	 *
	 * @return success or failed
	 */
	public boolean download() throws Throwable
	{
		// Exactly one of success, failure or cancel is published on each exit path; the return
		// value is true only after the MD5 check passed, either now or for a file finished
		// earlier.
		boolean retVal = false;
		List<String> invalidUrls = new ArrayList<>();
		if (!applyFileMetaInfo())
		{
			publishFailed("initFileMetaInfo failed!");
		}
		else if (isCanceled())
		{
			publishCancel();
		}
		else if (checkFinishedLastTime())
		{
			Logger.log(TAG, "dest file has been downloaded success last time!file:" + downloadInfo.finalFileName);
			publishSuccess();
			retVal = true;
		}
		else if (checkNetworkAllowed())
		{
			Logger.log(TAG, "file is start downloading.file:" + downloadInfo.finalFileName);
			if (initTempFile())
			{
				// Each pass of this loop tries every URL once; any result other than success,
				// cancel or fatal failure moves on to the next URL.
				int retryCount = 0;
				while (true)
				{
					Logger.log(TAG, "download file for " + (retryCount + 1) + " times!");
					// The URL list is read again at the start of each round, so a list replaced in
					// the file metadata during a round is used in the next one.
					for (String url : downloadInfo.fileMetaInfo.downloadUrls)
					{
						if (invalidUrls.contains(url))
						{
							Logger.log(TAG, "download job:" + jobName + " skip " + url + " due to invalid url!");
							continue;
						}
						if (!isCanceled())
						{
							// Stored in the field before execute() so that cancel() on another
							// thread can abort this exact call.
							call = OkHttpClientMgr.Instance().getOkHttpClient()
									.newCall(buildRequest(url));

							Response response;
							try
							{
								response = call.execute();
								if (response.isSuccessful())
								{
									// Result codes: 1 = verified success, 3 = unrecoverable
									// failure, 4 = canceled; 2 means retry, which falls through to
									// the next URL.
									int result = handleResponse(response);
									if (result == 4)
									{
										publishCancel();
										return retVal;
									}
									else if (result == 1)
									{   // note: set retVal=true only file is verified success
										publishSuccess();
										retVal = true;
										return retVal;
									}
									else if (result == 3)
									{
										publishFailed("");
										return retVal;
									}
								}
								else
								{
									Logger.error(TAG, "response of server is:" + response.toString());
									// Only an HTTP 500 body is parsed as an LbExceptionInfo and
									// passed to the error handler; other error statuses just close
									// the response and try the next URL.
									if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR)
									{
										try
										{
											LbExceptionInfo lbExceptionInfo =
													new Gson().fromJson(response.body().string(), LbExceptionInfo.class);
											if (exceptionHandler != null && lbExceptionInfo != null)
											{
												// Handler result 1 ends the job as failed, 3 leaves
												// the URL loop so the next round starts, and any
												// other value goes on to the next URL.
												int retval = exceptionHandler.handle(lbExceptionInfo, downloadInfo);
												if (retval == 1)
												{
													Logger.log(TAG, "handle exception failed,exit!");
													publishFailed("handle exception failed,exit!");
													return retVal;
												}
												else if (retval == 3)
												{
													Logger.log(TAG, "handle exception success,refresh url then retry!");
													// start the next round with the refreshed urls
													break;
												}
												else
												{
													Logger.log(TAG, "handle exception success,retry!");
												}
											}
										}
										catch (JsonSyntaxException e)
										{
											Logger.log(TAG, "convert server response to LbExceptionInfo failed!", e);
										}
									}
									else
									{
										response.close();
									}
								}
							}
							catch (IOException e)
							{
								// Also reached when cancel() aborts the call; the cancel flag is
								// then caught by the next URL's check or by publishFailed at the
								// end of the last round.
								Logger.log(TAG, "exception occurs while downloading file!", e);
							}
						}
						else
						{
							publishCancel();
							return retVal;
						}
					}
					// Counted after every round, including one left early through the error
					// handler, so that path cannot loop forever.
					retryCount++;
					if (retryCount >= maxRetries)
					{
						publishFailed("");
						break;
					}
				}
			}
			else
			{
				publishFailed("");
			}
		}
		return retVal;
	}

	public void cancel()
	{
        // The flag is set before aborting the call, so the IOException the abort causes is read as
        // a cancellation rather than a network error.
        setCanceled(true);

        if (call != null && !call.isCanceled()) {
            Logger.log(TAG, "download job:" + jobName + " is to be canceled!");
            call.cancel();
        }
	}

	private void publishApplyDownloadSuccess(String jobName, FileMetaInfo fileMetaInfo)
	{
		Logger.log(TAG, "publish applyDownload success event,job:" + jobName);
		// Sends the freshly fetched metadata to observers unless the job has already been
		// canceled.
		if (!isCanceled())
		{
			for (DownloadListener observer : observers)
			{
				observer.onApplyDownloadSuccess(jobName, fileMetaInfo);
			}
			status = FileDownloadStatus.STATUS_SUCCESS;
		}
	}

	private void publishProgress()
	{
		int progress = 0;
		// Integer percentage of the known size: 512000 of 1024000 bytes gives 50. With an unknown
		// size (0 or less) it stays 0.
		if (downloadInfo.fileMetaInfo.fileSize > 0)
		{
			progress = (int) ((100.00d * downloadInfo.downloadedSize / downloadInfo.fileMetaInfo.fileSize));
		}

		// when progress changed,publish event
		if (lastProgress != progress)
		{
			for (DownloadListener observer : observers)
			{
				observer.onProgress(jobName, progress);
			}
			lastProgress = progress;
		}

		status = FileDownloadStatus.STATUS_DOWNLOADING;
	}

	/**
	 * Synchronized with the other publish methods so that a cancel racing with completion produces
	 * either the cancel event or the success event.
	 */
	private synchronized void publishSuccess()
	{
		if (isCanceled())
		{
			publishCancel();
		}
		else
		{
			Logger.log(TAG, "publish download success event,job:" + jobName);
			for (DownloadListener observer : observers)
			{
				observer.onSuccess(jobName, downloadInfo);
			}
			status = FileDownloadStatus.STATUS_SUCCESS;
		}
	}

	public synchronized void publishFailed(String reason)
	{
		// The temporary file is removed before the cancel check, so deleteTempOnFail applies to
		// both outcomes.
		if(deleteTempOnFail && downloadInfo != null && downloadInfo.tempFileName != null) {
			FileUtil.deleteFile(downloadInfo.tempFileName);
		}

		if (isCanceled())
		{
			publishCancel();
		}
		else
		{
			Logger.log(TAG, "publish download failed event,job:" + jobName + ",error msg:" + reason);
			// An empty or null reason is replaced by the application's default message, so
			// listeners always receive some text.
			if (reason == null || reason.isEmpty())
			{
				reason = AppStrings.defaultErrorMsg;
			}
			for (DownloadListener observer : observers)
			{
				observer.onFailed(jobName, reason);
			}
			status = FileDownloadStatus.STATUS_FAILED;
		}
	}

	/**
	 * Also reached from publishSuccess and publishFailed whenever the cancel flag is set, so a
	 * cancel always overrides the other outcome.
	 */
	private synchronized void publishCancel()
	{
		Logger.log(TAG, "publish download cancel event,job:" + jobName);

		if(deleteTempOnFail && downloadInfo != null && downloadInfo.tempFileName != null) {
			FileUtil.deleteFile(downloadInfo.tempFileName);
		}

		for (DownloadListener observer : observers)
		{
			observer.onCancel(jobName);
		}
		status = FileDownloadStatus.STATUS_CANCEL;
	}

	private boolean initTempFile() {
        // Creates the parent folders of both the temporary and the final file, plus an empty
        // temporary file; any failure makes download() report failure without sending a request.
        boolean retval = true;

        try {
            File tempFile = new File(downloadInfo.tempFileName);
            if (tempFile.getParentFile().exists() || tempFile.getParentFile().mkdirs()) {
                File destFile = new File(downloadInfo.finalFileName);
                if (destFile.getParentFile().exists() || destFile.getParentFile().mkdirs()) {
                    if (!tempFile.exists() && !tempFile.createNewFile()) {
                        Logger.error(TAG, "create file " + tempFile.getAbsolutePath() + " failed!");
                        retval = false;
                    }
                } else {
                    Logger.error(TAG, "create dir " + destFile.getParentFile() + " failed!");
                    retval = false;
                }
            } else {
                Logger.error(TAG, "create dir " + tempFile.getParentFile() + " failed!");
                retval = false;
            }
        } catch (IOException e) {
            Logger.error(TAG, "exception occur on initTempFile!exception info:" + e.toString());
            retval = false;
        }
        return retval;
    }


	private boolean checkFinishedLastTime() {
        // Checks for a finished result of an earlier run: a final file that matches the MD5, or a
        // full-length temporary file that matches and can be renamed.
        boolean success = false;
        File tempFile = new File(downloadInfo.tempFileName);
        File destFile = new File(downloadInfo.finalFileName);

        Logger.log(TAG, "check if file finished in last time!file:" + downloadInfo.tempFileName);
        if (destFile.exists()) {
            // dest file exists,verify it (it is deleted when invalid)
            success = verifyMd5Delete(downloadInfo.fileMetaInfo.fileMD5, downloadInfo.finalFileName);
        } else if (tempFile.exists()) {
            downloadInfo.downloadedSize = tempFile.length();

            // A temporary file counts as complete when its length equals the known size, or always
            // when the size is unknown (0 or less). It is deleted on an MD5 mismatch only if the
            // size was known; otherwise it is kept and resumed.
            if (downloadInfo.downloadedSize == downloadInfo.fileMetaInfo.fileSize || downloadInfo.fileMetaInfo.fileSize <= 0l) {
                if (verifyMd5(downloadInfo.fileMetaInfo.fileMD5, downloadInfo.tempFileName, downloadInfo.fileMetaInfo.fileSize > 0l)) {
                    if (FileUtil.renameFile(downloadInfo.tempFileName, downloadInfo.finalFileName)) {
                        success = true;
                    } else {
                        Logger.error(TAG, "rename file from " + downloadInfo.tempFileName + " to " + downloadInfo.finalFileName + " failed!");
                    }
                }
            }
        }

        return success;
    }

    private void loadDownloadedSize() {
        // The length of the temporary file is the resume offset; once the temporary file has been
        // renamed away, this resets the offset to 0.
        File file = new File(downloadInfo.tempFileName);
        if (file.exists()) {
            downloadInfo.downloadedSize = file.length();
        } else {
            downloadInfo.downloadedSize = 0;
        }
        Logger.log(TAG, "file has been downloaded " + downloadInfo.downloadedSize + "B in last time." +
                "file:" + downloadInfo.tempFileName);
    }

    private Request buildRequest(String url) {
        // Called for every attempt, so each URL resumes from whatever the earlier attempt actually
        // wrote to disk.
        if (resumable) {
            loadDownloadedSize();
        } else {
            downloadInfo.downloadedSize = 0;
        }
        // The Range header is always sent, open-ended: a 4096-byte temporary file gives
        // "bytes=4096-", and a fresh or non-resumable download gives "bytes=0-".
        request = new Request.Builder()
                .url(url)
                .header("Range", "bytes=" + downloadInfo.downloadedSize + "-")
                .build();
        return request;
    }

    private int handleResponse(Response response) {
        int code;

        // The Content-Encoding header is read from the network response; a gzip body goes through
        // the decompressing writer.
        String cntEncoding = response.networkResponse().header("Content-Encoding");
        if(cntEncoding != null && cntEncoding.toLowerCase().contains("gzip")) {
            code = saveGzipResponse(response);
        } else {
            code = saveResponse(response);
        }

        return code;
    }

    private int saveGzipResponse(Response response) {
        // Returns 2 (retry) unless the file was renamed and passed the MD5 check (1), the rename
        // failed (3) or the job was canceled (4).
        int code = 2;

        Response.Builder builder = response.newBuilder().request(request);
        GzipSource readableSource = new GzipSource(response.body().source());
        // Content-Encoding and Content-Length are removed because the body is now the decompressed
        // stream, whose length differs from the compressed one.
        builder.headers(response.headers().newBuilder().removeAll("Content-Encoding").removeAll("Content-Length").build());
        String contentType = response.header("Content-Type");
        builder.body(new RealResponseBody(contentType != null ? Headers.of("Content-Type", contentType) : Headers.of(), Okio.buffer(readableSource)));
        Response respondGzip = builder.build();

        if (respondGzip.body() == null) {
            Logger.log(TAG, "response body is null!", new Throwable());
        } else {

            File file = new File(downloadInfo.tempFileName);

            RandomAccessFile raf = null;
            InputStream is = null;
            try {
                // Mode "rwd" creates the file if it is missing and writes each change to storage;
                // seeking to the resume offset appends after the bytes already kept.
                raf = new RandomAccessFile(file, "rwd");
                raf.seek(downloadInfo.downloadedSize);
                byte[] buffer = new byte[20 * 1024];
                int len = -1;

                try {
                    is = respondGzip.body().byteStream();
                    while ((len = is.read(buffer)) != -1) {
                        raf.write(buffer, 0, len);
                        downloadInfo.downloadedSize += len;

                        if (isCanceled()) {
                            call.cancel();
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!isCanceled()) {
                        Logger.log(TAG, "exception occurs while reading data from server!", e);
                    }
                }

                if (is != null) {
                    is.close();
                }
                if (raf != null) {
                    raf.close();
                }
            } catch (FileNotFoundException e) {
                Logger.log(TAG, "exception occurs while new RandomAccessFile!", e);
            } catch (IOException e) {
                Logger.log(TAG, "exception occurs!", e);
            }

            // Unlike saveResponse, there is no length check here: the file is renamed after any
            // read that was not canceled, and only the MD5 check decides success. A mismatch
            // deletes the final file and returns 2.
            if (!isCanceled()) {
                if (FileUtil.renameFile(downloadInfo.tempFileName, downloadInfo.finalFileName)) {
                    if (verifyMd5Delete(downloadInfo.fileMetaInfo.fileMD5, downloadInfo.finalFileName)) {
                        code = 1;
                    } else {
                        // verify failed,need to retry downloading
                    }
                } else {
                    Logger.error(TAG, "rename file from " + downloadInfo.tempFileName + " to " + downloadInfo.finalFileName + " failed!");
                    code = 3;
                }
            } else {
                code = 4;
            }
        }

        return code;
    }

    private int saveResponse(Response response) {
        // Writes a plain body at the resume offset and returns 1 (complete and verified), 2
        // (retry), 3 (temporary file could not be opened, or the rename failed) or 4 (canceled).
        int code = 2;

        if (response.body() == null) {
            Logger.log(TAG, "response body is null!", new Throwable());
        } else {

            File file = new File(downloadInfo.tempFileName);

            RandomAccessFile raf = null;
            InputStream is = null;
            try {
                raf = new RandomAccessFile(file, "rwd");
                raf.seek(downloadInfo.downloadedSize);
                byte[] buffer = new byte[20 * 1024];
                int len = -1;

                try {
                    is = response.body().byteStream();
                    // Content length is the size of this response only, or -1 when unknown.
                    long totalContentSize = response.body().contentLength();
                    if (downloadInfo.fileMetaInfo.fileSize > 0) {
                        // A response of unknown length (-1, e.g. chunked) is taken as the whole file
                        // when a resumed request gets no partial content (206) back.
                        if (totalContentSize == -1 && downloadInfo.downloadedSize > 0 && response.code() != HttpURLConnection.HTTP_PARTIAL) {
                            totalContentSize = downloadInfo.fileMetaInfo.fileSize;
                        }
                        // The kept offset plus this response must equal the known size: 400 + 600
                        // = 1000 passes. Otherwise the attempt returns 2 before writing anything.
                        if (totalContentSize != -1 && downloadInfo.downloadedSize + totalContentSize != downloadInfo.fileMetaInfo.fileSize) {
                            if (totalContentSize == downloadInfo.fileMetaInfo.fileSize) {
                                // The server sent the whole file despite the Range header, so
                                // resuming is turned off and the next attempt requests and writes
                                // from byte 0.
                                resumable = false;
                                downloadInfo.downloadedSize = 0l;
                            } else {
                                Logger.error(TAG, "file size is exception:" + downloadInfo.fileMetaInfo.fileSize
                                        + "-" + (totalContentSize + downloadInfo.downloadedSize));
                            }
                            is.close();
                            raf.close();
                            return code;
                        }
                    } else {
                        // fix downloadInfo.fileSize,which is uninitialized
                        // downloadedSize is the current written size
                        // totalContentSize is the size of this response,so just add them
                        downloadInfo.fileMetaInfo.fileSize =
                                totalContentSize + downloadInfo.downloadedSize;
                        Logger.log(TAG, "file size is uninitialized!fix it by downloaded size and contentLength as " + downloadInfo.fileMetaInfo.fileSize);
                    }
                    // Each chunk updates the offset before the cancel check, so the offset always
                    // matches the bytes written to the temporary file.
                    while ((len = is.read(buffer)) != -1) {
                        raf.write(buffer, 0, len);
                        downloadInfo.downloadedSize += len;

                        if (isCanceled()) {
                            call.cancel();
                            break;
                        }

                        publishProgress();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!isCanceled()) {
                        Logger.log(TAG, "exception occurs while reading data from server!", e);
                    }
                }

                if (is != null) {
                    is.close();
                }
                if (raf != null) {
                    raf.close();
                }
                // A read error inside the loop ends here with code 2; the completeness check below
                // can still upgrade it to success.
                code = 2;
            } catch (FileNotFoundException e) {
                Logger.log(TAG, "exception occurs while new RandomAccessFile!", e);
                code = 3;
            } catch (IOException e) {
                // IOException include SocketException
                Logger.log(TAG, "exception occurs!", e);
                code = 2;
            }

            if (!isCanceled()) {
                // A short download (connection dropped) keeps code 2 and the temporary file, so
                // the next URL resumes from its length.
                if (downloadInfo.downloadedSize == downloadInfo.fileMetaInfo.fileSize) {
                    if (FileUtil.renameFile(downloadInfo.tempFileName, downloadInfo.finalFileName)) {
                        if (verifyMd5Delete(downloadInfo.fileMetaInfo.fileMD5, downloadInfo.finalFileName)) {
                            code = 1;
                        } else {
                            // verify failed,need to retry downloading
                            code = 2;
                        }
                    } else {
                        Logger.error(TAG, "rename file from " + downloadInfo.tempFileName + " to " + downloadInfo.finalFileName + " failed!");
                        code = 3;
                    }
                }
            } else {
                code = 4;
            }
        }

        return code;
    }

    /**
     * When delete is true, a file that fails the check is removed, so a later run cannot reuse bad
     * content.
     */
    private boolean verifyMd5(String md5, String filePath, boolean delete) {
        boolean retVal = false;

        if (Md5Utils.verifyFile(md5,
                filePath)) {
            Logger.log(TAG, "file md5 verify success!file:" + filePath);
            retVal = true;
        } else {
            Logger.log(TAG, "file md5 verify failed!file:" + filePath, new Throwable());
            if (delete) {
                FileUtil.deleteFile(filePath);
            }
        }

        return retVal;
    }

    private boolean verifyMd5Delete(String md5, String filePath) {
        return verifyMd5(md5, filePath, true);
    }

    /**
     * The lock adds nothing for a single assignment to a volatile field, but it keeps these
     * accessors consistent with the synchronized publish methods.
     */
    private synchronized void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    private synchronized boolean isCanceled() {
        return canceled;
    }

	protected boolean checkNetworkAllowed()
	{
		boolean result = true;
		// The dialog appears only when options are set, warnings are enabled, the size exceeds
		// sizeLimit and Wi-Fi is off. With the default sizeLimit of 0, any file with a known
		// non-zero size triggers it off Wi-Fi.
		if(downloadInfo != null && downloadInfo.fileMetaInfo != null && this.options != null && this.options.warnOnMobile
				&& downloadInfo.fileMetaInfo.fileSize > this.options.sizeLimit
				&& !DeviceUtil.isWifiConnected(AppContext.getContext())){
			// Only the negative button, or a dialog that cannot be shown, clears this flag, and the
			// dialog cannot be cancelled by back or outside touch. Any other dismissal therefore
			// counts as consent.
			final AtomicBoolean allowed = new AtomicBoolean(true);

			// the confirm dialog is shown on the main thread,this thread waits until it is dismissed
			AppContext.getMainHandler().postDelayed(new Runnable() {
				// Runs on the main thread while the download thread waits below, so this method
				// must not be called on the main thread.
				@Override
				public void run() {
					Activity topActivity = AppContext.getActivityStack().getCurrentActivity();
					// Uses the top activity when there is one so the dialog can be shown;
					// otherwise it falls back to the application context.
					final Context dialogContext = topActivity != null ? topActivity : AppContext.getContext();
					AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
					AlertDialog confirmDialog = builder.create();
					// Not cancelable, so the dialog can only be closed through its buttons or by
					// being dismissed from outside.
					confirmDialog.setCancelable(false);
					confirmDialog.setTitle("是否继续");
					String prompt = String.format("下载该%s需%s流量，超过设置允许值，是否继续？"
							, options.label != null ?  options.label : "文件"
							, FileUtil.formatFileSize(downloadInfo.fileMetaInfo.fileSize ));
					confirmDialog.setMessage(prompt);

					// Refusal clears the flag and also sends a "com.luban.download" broadcast with
					// cancel=true for other components.
					confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							allowed.set(false);
							Intent cancel = new Intent();
							cancel.setAction("com.luban.download");
							cancel.putExtra("cancel", true);
							dialogContext.sendBroadcast(cancel);
						}
					});
					// Consent sends the same broadcast with cancel=false and the file size, and
					// leaves the flag true.
					confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "继续", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent continueDown = new Intent();
							continueDown.setAction("com.luban.download");
							continueDown.putExtra("cancel", false);
							continueDown.putExtra("filesize", downloadInfo.fileMetaInfo.fileSize);
							dialogContext.sendBroadcast(continueDown);
						}
					});
					// Every way of closing the dialog ends here, so the waiting download thread is
					// always released once the dialog has been shown.
					confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							dialogBlocker.signal();
						}
					});
					try {
						confirmDialog.show();
					} catch (RuntimeException e) {
						Logger.log(TAG, "show confirm dialog failed!", e);
						allowed.set(false);
						dialogBlocker.signal();
					}
				}
			}, 0L);

			// Waits on the download thread until the dialog is dismissed or could not be shown.
			dialogBlocker.await();

			// A refusal publishes the failure here, so download() must not publish another one
			// when this returns false.
			if (!allowed.get()) {
				publishFailed("Non Wify Network User Cancled Download");
				result = false;
			}
		}

		return result;
	}

	/**
	 * Valid when at least one of key info and metadata is present, and each one that is present
	 * passes its own check.
	 */
	public static boolean isValidFileInfo(FileInfo fileInfo) {
		boolean retVal = false;

		if (fileInfo != null
				&& (fileInfo.fileMetaInfo != null || fileInfo.fileKeyInfo != null)) {
			if ((fileInfo.fileKeyInfo == null || FileDownloader.isValidKeyInfo(fileInfo.fileKeyInfo))
					&& (fileInfo.fileMetaInfo == null || FileDownloader.isValidMetaInfo(fileInfo.fileMetaInfo))) {
				retVal = true;
			}
		} else {
			Logger.log(TAG, "fileInfo、fileMetaInfo or fileKeyInfo can not all be null!", new Throwable());
		}

		return retVal;
	}

	/**
	 * A key needs a non-empty file UUID to be used by the metadata provider.
	 */
	public static boolean isValidKeyInfo(FileKeyInfo fileKeyInfo) {
		boolean retVal = true;

		if (fileKeyInfo == null || fileKeyInfo.fileUUID == null
				|| fileKeyInfo.fileUUID.isEmpty()) {
			Logger.log(TAG, "fileKeyInfo is invalid!", new Throwable());
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Requires at least one URL, an MD5 and a file name; a size of 0 is accepted and corrected
	 * from the response length later.
	 */
	public static boolean isValidMetaInfo(FileMetaInfo fileMetaInfo) {
		boolean retVal = true;

		if (fileMetaInfo == null
				|| fileMetaInfo.downloadUrls == null
				|| fileMetaInfo.downloadUrls.isEmpty()
				|| fileMetaInfo.fileMD5 == null
				|| fileMetaInfo.fileMD5.isEmpty()
				|| fileMetaInfo.fileName == null
				|| fileMetaInfo.fileName.isEmpty()) {
			Logger.log(TAG, "fileMetaInfo is invalid!", new Throwable());
			retVal = false;
		} else if (fileMetaInfo.fileSize == 0) {
			Logger.warn(TAG, "file size from server is zero,fix it while downloading.");
		}

		return retVal;
	}

	/**
	 * fill file names
	 *
	 * @param downloadInfo
	 */
	private boolean prepareFileNames(FileDownloadInfo downloadInfo) {
	    // Only the final name is required; the temporary name defaults to it plus ".tmp", so
	    // "a.zip" downloads into "a.zip.tmp".
	    boolean retval = false;

        if (downloadInfo.finalFileName != null && !downloadInfo.finalFileName.isEmpty()) {
            if (downloadInfo.tempFileName == null || downloadInfo.tempFileName.isEmpty()) {
                downloadInfo.tempFileName = downloadInfo.finalFileName + ".tmp";
            }
            retval = true;
        } else {
            Logger.log(TAG, "finalFileName can not be null or empty!", new Throwable());
        }

        return retval;
    }

	/**
	 * if file meta info is null,request it from server
	 */
	private boolean applyFileMetaInfo() {
        // Present metadata is used as is; missing metadata is fetched once through the adapter and
        // kept only if valid, and any exception from the adapter becomes a false result.
        boolean retval = true;

        assert (downloadInfo.fileKeyInfo != null);
        if (downloadInfo.fileMetaInfo == null) {
            // file meta info does not set
            if (adapter == null) {
                // can not apply file meta info
                Logger.log(TAG, "can not init file meta info for download,because adapter object is null!", new Throwable());
                retval = false;
            } else {
                // try to init file meta info from server
                try {
                    downloadInfo.fileMetaInfo = adapter.applyDownload(downloadInfo.fileKeyInfo);
                    if (isValidMetaInfo(downloadInfo.fileMetaInfo)) {
                        publishApplyDownloadSuccess(jobName, downloadInfo.fileMetaInfo);
                    } else {
                        retval = false;
                    }
                } catch (Throwable e) {
                    Logger.log(TAG, "apply download failed!", e);
                    retval = false;
                }
            }
        }

        return retval;
    }

	/**
	 * Settings for the mobile-data confirmation in checkNetworkAllowed(); without options no
	 * confirmation is asked.
	 */
	public static class DownloadOptions
	{
		// warn user to confirm a file size with more than sizeLimit bytes is about to download on mobile networks
		public boolean warnOnMobile;
		//bytes to be considered as sizeable
		public long sizeLimit;
		//file type
		public String label;

		/**sizeLimit is 0 by default,warnOnMobile is set true*/
		public DownloadOptions()
		{
			// A limit of 0 with warnings on means any file with a known non-zero size asks for
			// confirmation when Wi-Fi is off.
			this.sizeLimit = 0L;
			this.warnOnMobile = true;
		}
	}

}
