/*
 * Opens one shared xUtils DbUtils database on first use and wraps reads, inserts and deletes of
 * download and cover records, catching each exception and printing it instead of throwing.
 * getOrCreateInfo finds a download record by type and fileId, or creates and saves one, then sets
 * its count from the progress value that DownloadManager keeps.
 */
package com.gallatia.nautilus.util;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.CoverInfo;
import com.gallatia.nautilus.model.DownloadInfo;

public class DatabaseHelper {

	/**
	 * Shared handle that stays null until the first getDb call; every method here reaches the
	 * database through getDb.
	 */
	public static DbUtils db = null;

	public static DbUtils getDb() {
		if (db == null) {
			// Creates the database at schema version 9; the upgrade listener body is empty, so a
			// version change runs no migration here.
			db = DbUtils.create(SysApplication.getInstance(), "nautilus_app.db", 9,
					new DbUtils.DbUpgradeListener() {

						@Override
						public void onUpgrade(DbUtils dbUtils, int oldVersion, int newVersion) {
						}
					});
			/**
			 * 开启事务
			 */
			db.configAllowTransaction(true);
			/**
			 * sql打印
			 */
			db.configDebug(false);
		}

		return db;
	}

	/**
	 * 根据type fileId fileUrl 获取info
	 */
	public static DownloadInfo getOrCreateInfo(String type, String fileId, String fileUrl) {
		DownloadInfo info = null;
		try {
			// Matches on type and fileId only; fileUrl is not part of the lookup and is only
			// stored as the file name when a new record is created.
			info = getDb().findFirst(
					Selector.from(DownloadInfo.class).where("type", "=", type).and("fileId", "=", fileId));
			if (info == null) {
				// createInfo returns null when saving fails; setCount then throws a
				// NullPointerException, which is caught below, and null is returned.
				info = createInfo(type, fileId, fileUrl);
				info.setCount(DownloadManager.getDownloadedSize(info));
			} else {
				info.setCount(DownloadManager.getDownloadedSize(info));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	public static DownloadInfo createInfo(String type, String fileId, String fileUrl) {
		DownloadInfo info = null;
		try {
			info = new DownloadInfo();
			info.setFileId(fileId);
			info.setType(type);
			info.setStatus(0);
			// The path is the cache directory for the type and the name is the url passed in;
			// DownloadManager.deleteTaskFile joins the two into a File.
			info.setFilePath(CacheDirUtil.getCacheDir(type));
			info.setFileName(fileUrl);
			// When the table has no rows yet, the id is set to 1 explicitly; otherwise
			// saveBindingId assigns the id and writes it back into info.
			if (getDb().findFirst(DownloadInfo.class) == null) {
				info.setId(1);
			}
			getDb().saveBindingId(info);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return info;
	}

	/**
	 * 删除info
	 * 
	 * @param info
	 */
	public static void deleteInfo(DownloadInfo info) {
		try {
			getDb().delete(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteAllInfos() {
		try {
			getDb().deleteAll(DownloadInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过url 查询封面
	 * 
	 * @param url
	 */
	public static CoverInfo findCoverByUrl(String url) {
		try {
			// Returns only the first match; saveCover inserts a new row without first checking for
			// an existing url.
			return getDb().findFirst(Selector.from(CoverInfo.class).where("url", "=", url));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 保存封面
	 * 
	 * @param url
	 * @param cover
	 */
	public static void saveCover(String url, String cover) {
		try {
			CoverInfo coverInfo = new CoverInfo();
			coverInfo.setCover(cover);
			coverInfo.setUrl(url);
			getDb().save(coverInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
