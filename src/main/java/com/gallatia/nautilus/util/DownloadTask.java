/*
 * Downloads one file from the server into a local path with resume support, reporting to a
 * Handler. startDownload runs a background thread that sends a HEAD request, posts the total
 * length as MSG_FILE_LENGTH, preallocates the target file and starts THREAD_COUNT SegmentThread
 * workers. Each worker fetches a byte range with GET, writes chunks at its offset, adds each
 * chunk's size to a stored per-segment byte count and posts that size as MSG_PROGRESS. The shared
 * running flag both blocks a second start and stops workers between chunks. stop(), completion, a
 * non-success status or an exception clears it.
 */
package com.gallatia.nautilus.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpHead;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.HttpResponse;

import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.DownloadInfo;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class DownloadTask {
	/**
	 * 下载线程数
	 */
	public static final int THREAD_COUNT = 1;
	/**
	 * 消息类型：文件总长度
	 */
	public static final int MSG_FILE_LENGTH = 0;
	/**
	 * 消息类型：下载进度
	 */
	public static final int MSG_PROGRESS = 1;
	public DownloadInfo fileInfo;
	/**
	 * Set by startDownload on the calling thread and cleared by stop() from any thread; workers
	 * check it before writing each chunk.
	 */
	private boolean running;
	private Handler handler;

	public DownloadTask(DownloadInfo fileInfo, Handler handler) {
		this.fileInfo = fileInfo;
		this.handler = handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void stop() {
		running = false;
	}

	public void download(String rootUrl) {
		startDownload(rootUrl);
	}

	public void startDefault() {
		startDownload(ApiClient.baseUrl);
	}

	public boolean isRunning() {
		return running;
	}

	public DownloadInfo getFileInfo() {
		return fileInfo;
	}

	/**
	 * Returns at once while a download is running. The flag is set before the worker thread
	 * starts, so only stop(), a finished segment or a failed request allows a new start.
	 */
	public void startDownload(final String rootUrl) {
		if (running) {
			return;
		}
		running = true;

		// The path segment is appended directly to rootUrl, so rootUrl has to end with a slash.
		final String url = rootUrl + "breakpointDownloadForApp/" + fileInfo.getFileId() +
				"?uid=" + SysApplication.getUserInfo().getId();
		new Thread() {
			@Override
			public void run() {
				try {
					HttpResponse response = new DefaultHttpClient().execute(new HttpHead(url));
					if (response.getStatusLine().getStatusCode() == 200) {
						// A response without Content-Length makes the [0] access throw, which the
						// catch below turns into running = false.
						int filelength = Integer.parseInt(response.getHeaders("Content-Length")[0].getValue());
						Log.i("DownloadFileTask", "filelength:" + filelength);
						// arg1 carries the total length in bytes; the handler receives the message
						// on its own thread.
						Message.obtain(handler, MSG_FILE_LENGTH, filelength, 0).sendToTarget(); // 通知主线程下载文件的大小
						File file = new File(fileInfo.getFilePath(), fileInfo.getFileName());
						RandomAccessFile raf = new RandomAccessFile(file, "rwd");
						// Sizing the file first lets each segment seek to its own offset; on a
						// resumed download the length is the same, so bytes already written stay.
						raf.setLength(filelength);
						raf.close();
						// 使用多线程下载
						int size = filelength % THREAD_COUNT == 0 ? filelength / THREAD_COUNT : filelength / THREAD_COUNT + 1;
						for (int i = 0; i < THREAD_COUNT; i++) {
							new SegmentThread(i, url, file, size).start();
						}
					} else {
						running = false;
					}
				} catch (Exception e) {
					running = false;
					e.printStackTrace();
				}
			}
		}.start();
	}

	private class SegmentThread extends Thread { // 多线程下载

		private int start;
		private int end;
		private int segmentIndex;
		private String url;
		private File file;

		public SegmentThread(int i, String url, File file, int size) {
			segmentIndex = i;
			this.url = url;
			this.file = file;
			// end is inclusive; start is then moved past the bytes this segment saved in an
			// earlier run.
			this.start = i * size;
			this.end = (i + 1) * size - 1;
			// The stored count is keyed by type, file id and segment index, the same key run()
			// updates; if reading it throws, the segment restarts from its original offset.
			try {
				// 断点续传：加上该段已下载的字节数
				start += SysApplication.getIntPref(fileInfo.getType() + ":" + fileInfo.getFileId() + ":" + i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			super.run();
			try {
				RandomAccessFile raf = new RandomAccessFile(file, "rwd");
				// Writing begins where the resumed segment left off.
				raf.seek(start);

				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				request.addHeader("Range", "bytes:" + start + "-" + end);
				HttpResponse response = client.execute(request);
				System.out.println(fileInfo.getFileId() + ":bytes:" + start + "-" + end);
				// Only a partial-content reply is accepted; any other status closes the file and
				// clears running without writing.
				if (response.getStatusLine().getStatusCode() == 206) { // 只能是206
					InputStream is = response.getEntity().getContent();
					byte[] buf = new byte[1024];
					int len = 0;
					while ((len = is.read(buf)) != -1) {
						// Checked once per chunk, so stop() takes effect after at most one more
						// 1024-byte read; the request is aborted and the saved count stays at what
						// was written.
						if (!isRunning()) {
							raf.close();
							request.abort();
							return;
						}
						raf.write(buf, 0, len);
						// The count is read back and rewritten after every chunk, so after three
						// full chunks the key holds its earlier value plus 3072.
						int downloadedBytes = SysApplication.getIntPref(fileInfo.getType()
								+ ":" + fileInfo.getFileId() + ":" + segmentIndex);
						downloadedBytes = downloadedBytes + len;
						SysApplication.putIntPref(fileInfo.getType() + ":" + fileInfo.getFileId() +
								":" + segmentIndex, downloadedBytes);
						// arg1 is the size of this chunk, not the running total, so the handler
						// must add the values up.
						Message.obtain(handler, MSG_PROGRESS, len, 0).sendToTarget();
					}
					is.close();
					raf.close();
					// Completion clears running, which lets startDownload begin again.
					DownloadTask.this.stop();
					Log.i("DownloadFileTask", "第" + segmentIndex + "条线程下载完成");
				} else {
					raf.close();
					DownloadTask.this.stop();
				}

			} catch (Exception e) {
				DownloadTask.this.stop();
				e.printStackTrace();
			}
		}

	}

}
