/*
 * Keeps one DownloadTask per fileId in a static map and passes start, stop, status and info
 * requests on to it; a fileId with no task is ignored or reported as absent. Progress is stored as
 * int preferences in SysApplication under keys of the form type:fileId:index. getDownloadedSize
 * adds these up (DatabaseHelper uses it to fill a record's count), and deleteTaskFile resets them
 * to 0. No method here removes a task from the map.
 */
package com.gallatia.nautilus.util;

import android.os.Handler;

import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.DownloadInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DownloadManager {

	/**
	 * Keyed by fileId and filled only by addTask, so a start or cancel call does nothing until
	 * addTask has run for that fileId.
	 */
	private static HashMap<String, DownloadTask> taskMap = new HashMap<>();

	public static void cancelTask(String fileId) {
		if (taskMap.get(fileId) != null) {
			taskMap.get(fileId).stop();
		}
	}

	public static void cancelAllTasks() {
		Set<Map.Entry<String, DownloadTask>> entrySet = taskMap.entrySet();
		for (Map.Entry<String, DownloadTask> entry : entrySet) {
			entry.getValue().stop();
		}
	}

	public static void startTask(String fileId) {
		if (taskMap.get(fileId) != null) {
			taskMap.get(fileId).startDefault();
		}
	}

	public static void startTask(String fileId, String rootUrl) {
		if (taskMap.get(fileId) != null) {
			taskMap.get(fileId).download(rootUrl);
		}
	}

	/**
	 * Returns 0 when there is no task, 1 when it is running and 2 when it is registered but not
	 * running.
	 */
	public static int getTaskStatus(String fileId) {
		if (taskMap.get(fileId) != null) {
			if (taskMap.get(fileId).isRunning()) {
				return 1;
			} else {
				return 2;
			}
		} else {
			return 0;
		}
	}

	public static DownloadInfo getTaskInfo(String fileId) {
		if (taskMap.get(fileId) != null) {
			return taskMap.get(fileId).getFileInfo();
		} else {
			return null;
		}
	}

	public static void addTask(DownloadInfo info, Handler handler) {
		// A repeated addTask for the same fileId keeps the existing task and its info, replacing
		// only the handler.
		if (taskMap.get(info.getFileId()) != null) {
			taskMap.get(info.getFileId()).setHandler(handler);
		} else {
			DownloadTask task = new DownloadTask(info, handler);
			taskMap.put(info.getFileId(), task);
		}
	}

	public static int getDownloadedSize(DownloadInfo info) {
		int total = 0;
		try {
			// The loop covers only index 0, so the total is the single value stored under
			// type:fileId:0.
			for (int i = 0; i < 1; i++) {
				String key = info.getType() + ":" + info.getFileId() + ":" + i;
				total += SysApplication.getIntPref(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return total;
	}

	public static void deleteTaskFile(DownloadInfo downloadInfo) {
		File file = new File(downloadInfo.getFilePath(), downloadInfo.getFileName());
		if (file.exists()) {
			file.delete();
		}
		for (int i = 0; i < 1; i++) {
			SysApplication.putIntPref(downloadInfo.getType() + ":" + downloadInfo.getFileId() + ":" + i, 0);
		}
	}
}
