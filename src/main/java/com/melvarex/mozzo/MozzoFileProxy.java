/*
 * Maps names onto external storage, extracts zip archives, deletes directory trees and checks free
 * space. Most paths resolve against a root: overloadedDir when it is non-empty, otherwise
 * MozzoConsts.MOZZO_DIR, appended to the storage path string. getFileWithDir, getDirWithDir and
 * moveDirContents take their own root instead. Most path helpers create missing directories but
 * never the returned file. Extraction goes one entry at a time through isInsideDir, which rejects
 * any entry whose canonical path leaves the destination. unzipRecursive drives unzipInDir once for
 * each archive it finds.
 */
package com.melvarex.mozzo;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MozzoFileProxy {

	/**
	 * Concatenated straight onto the storage path, so it needs a leading slash, e.g. "/Custom"
	 * gives "<storage>/Custom".
	 */
	public static String overloadedDir = null;

	public static File getFile(String filename) {

		File dir = null;
		if (overloadedDir != null && overloadedDir.length() > 0) {
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + overloadedDir);
		} else {
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + MozzoConsts.MOZZO_DIR);
		}

		if (!dir.exists()) {
			dir.mkdirs();
		}

		return new File(dir, filename);
	}

	/**
	 * dirName is appended raw, e.g. "/Foo" with "a.txt" gives "<storage>/Foo/a.txt", and the
	 * folder is created first.
	 */
	public static File getFileWithDir(String dirName, String filename) {

		File dir = null;

		dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + dirName);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		return new File(dir, filename);
	}

	/**
	 * move contents of src directory, but not directory itself, to the
	 * destination directory destination directory will be created if it does
	 * not exist
	 * 
	 * @param src
	 *            - Path to the source directory
	 * @param dst
	 *            - Path to the destination directory
	 */
	public static void moveDirContents(String src, String dst) throws Exception {
		// Both paths are relative to the storage root. Nothing happens when src is missing or is
		// not a directory.
		File srcDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + src);
		File dstDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + dst);

		if (srcDir.exists() && srcDir.isDirectory()) {
			if (!dstDir.exists()) {
				dstDir.mkdirs();
			} else {
				if (!dstDir.isDirectory()) {
					throw new Exception("Destination must be a directory");
				}
			}

			File[] lstFile = srcDir.listFiles();
			for (File f : lstFile) {
				File dstFile = new File(dstDir.getAbsolutePath() + "/"
						+ f.getName());
				// Each child, file or folder, is moved by renaming it into dst under its own name.
				f.renameTo(dstFile);
			}

			// File.delete removes only an empty directory, so srcDir remains if any child is still
			// inside.
			srcDir.delete();
		}
	}

	/**
	 * Uses a per-content subfolder, e.g. contentId "42" and "a.jpg" give "<root>/42/a.jpg".
	 */
	public static File getFile(String filename, String contentId) {

		File dir = null;
		if (overloadedDir != null && overloadedDir.length() > 0) {
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + overloadedDir + "/" + contentId + "/");
		} else {
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + MozzoConsts.MOZZO_DIR + "/"
					+ contentId + "/");
		}

		if (!dir.exists()) {
			dir.mkdirs();
		}

		return new File(dir, filename);
	}

	public static File getDir() {
		File dir = null;
		if (overloadedDir != null && overloadedDir.length() > 0) {
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + overloadedDir);
		} else {
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + MozzoConsts.MOZZO_DIR);
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getDir(String additionalDir) {
		File dir = null;
		if (overloadedDir != null && overloadedDir.length() > 0) {
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + overloadedDir + "/" + additionalDir);
		} else {

			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + MozzoConsts.MOZZO_DIR + "/"
					+ additionalDir);
		}

		if (!dir.exists()) {
			dir.mkdirs();
		}

		return dir;
	}

	public static File getDirWithDir(String rootDir, String additionalDir) {
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + rootDir + "/" + additionalDir);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		return dir;
	}

	/**
	 * The file is placed in the root's dirName subfolder; only the folder is created.
	 */
	public static File getFileInTempDir(String dirName, String filename) {

		File mozzoDirFile = getDir();

		File tmpDir = new File(mozzoDirFile, dirName);
		File result = null;

		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}

		result = new File(tmpDir, filename);

		return result;

	}

	/**
	 * Extracts one entry into "<root>/dirName". Directory entries become folders, and file entries
	 * are copied in 1 KB chunks. Returns null for an entry that escapes the folder or when an
	 * IOException occurs.
	 */
	public static File unzipInTempDir(String dirName, ZipFile zipFile,
			ZipEntry zipEntry) {
		File mozzoDirFile = getDir();
		File tmpDir = new File(mozzoDirFile, dirName);
		File result = null;

		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}

		if (zipEntry.isDirectory()) {
			result = new File(tmpDir, zipEntry.getName());

			// The check runs before mkdirs, so a name like "../x" creates nothing outside tmpDir.
			if (!isInsideDir(tmpDir, result)) {
				Log.e("MOZZO", "Zip entry outside of destination directory: "
						+ zipEntry.getName());
				return null;
			}

			if (!result.exists()) {
				result.mkdirs();
			}

			return result;
		}

		File outFile = new File(tmpDir, zipEntry.getName());
		if (!isInsideDir(tmpDir, outFile)) {
			Log.e("MOZZO", "Zip entry outside of destination directory: "
					+ zipEntry.getName());
			return null;
		}

		try {
			InputStream in = zipFile.getInputStream(zipEntry);
			byte[] buffer = new byte[1024];
			int len;
			// Entry names can hold subfolders, e.g. "img/p1.jpg", and their directory entry may
			// not come first.
			outFile.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(outFile);
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();

			result = outFile;
		} catch (IOException e) {
			Log.e("MOZZO", "IOException caught while unzipping file", e);
			result = null;
		}

		return result;
	}

	/**
	 * Extracts every entry in archive order. A null result for one entry is not checked, so the
	 * loop goes on with the next.
	 */
	public static void unzipInDir(File destination, ZipFile zipFile) {

		if (!destination.exists()) {
			destination.mkdirs();
		}

		final Enumeration entries = zipFile.entries();

		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();

			unzipInDir(destination, zipFile, entry);
		}
	}

	/*
	 * This function will scan directory for zip archive and automatically
	 * unzip it in place
	 */
	public static void unzipRecursive(File startFolder) throws IOException {
		// Scans only the direct children of startFolder.
		if (!startFolder.exists() || !startFolder.isDirectory()) {
			return;
		}

		// The match is case-sensitive, so "A.ZIP" is skipped.
		File[] zipFiles = startFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(".zip")) {
					return true;
				} else {
					return false;
				}
			}
		});

		if (zipFiles == null) {
			return;
		}

		for (int i = 0; i < zipFiles.length; i++) {

			File zipFile = zipFiles[i];
			ZipFile zFile = new ZipFile(zipFile);
			// Drops the four-character ".zip" suffix, so "issue.zip" extracts into
			// "<startFolder>/issue".
			File destination = new File(startFolder.getAbsolutePath() + "/"
					+ zipFile.getName().substring(0,
							zipFile.getName().length() - 4));

			unzipInDir(destination, zFile);

			zFile.close();

			// The archive is deleted only after its ZipFile is closed.
			zipFile.delete();
		}
	}

	/**
	 * Same as unzipInTempDir but with an explicit destination and 8 KB chunks.
	 */
	public static File unzipInDir(File destinationDir, ZipFile zipFile,
			ZipEntry zipEntry) {
		if (!destinationDir.exists()) {
			destinationDir.mkdirs();
		}

		File result = null;

		if (zipEntry.isDirectory()) {
			result = new File(destinationDir, zipEntry.getName());

			if (!isInsideDir(destinationDir, result)) {
				Log.e("MOZZO", "Zip entry outside of destination directory: "
						+ zipEntry.getName());
				return null;
			}

			if (!result.exists()) {
				result.mkdirs();
			}

			return result;
		}

		File outFile = new File(destinationDir, zipEntry.getName());
		if (!isInsideDir(destinationDir, outFile)) {
			Log.e("MOZZO", "Zip entry outside of destination directory: "
					+ zipEntry.getName());
			return null;
		}

		try {
			InputStream in = zipFile.getInputStream(zipEntry);
			byte[] buffer = new byte[8192];
			int len;
			outFile.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(outFile);
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();

			result = outFile;
		} catch (IOException e) {
			Log.e("MOZZO", "IOException caught while unzipping file", e);
			result = null;
		}

		return result;
	}

	/**
	 * Canonical paths resolve ".." and links. Appending the separator stops "/a/b" from matching a
	 * sibling such as "/a/bc". An IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(dirPath)
					|| filePath.startsWith(dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes "<root>/dirName" and everything in it, and returns at once if the folder is missing.
	 */
	public static void deleteTmpDir(String dirName) {

		File mozzoDirFile = getDir();

		File tmpDir = new File(mozzoDirFile.getAbsolutePath() + "/" + dirName);

		File[] listFile = tmpDir.listFiles();
		if (listFile == null) {
			return;
		}

		for (File file : listFile) {
			if (file.isDirectory()) {
				deleteDir(file);
				file.delete();
			} else {
				file.delete();
			}
		}

		tmpDir.delete();
	}

	/**
	 * Works depth-first: children go before their parent, since a directory must be empty to
	 * delete.
	 */
	public static void deleteDir(File dir) {
		File[] listFile = dir.listFiles();
		if (listFile == null) {
			return;
		}

		for (File file : listFile) {
			if (file.isDirectory()) {
				deleteDir(file);
				file.delete();
			} else {
				file.delete();
			}
		}
		dir.delete();
	}

	/**
	 * Resolves the file in the root like getFile(filename), but first checks that the root's
	 * volume has at least size free bytes.
	 */
	public static File getFile(String filename, long size)
			throws MozzoNotEnoughSpaceException {

		File dir = null;
		if (overloadedDir != null && overloadedDir.length() > 0) {
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + overloadedDir);
		} else {
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + MozzoConsts.MOZZO_DIR);
		}

		if (!dir.exists()) {
			dir.mkdirs();
		}

		StatFs stat = new StatFs(dir.getAbsolutePath());
		// Both factors are cast to long before multiplying, so 1,000,000 blocks of 4096 bytes
		// yields 4,096,000,000 instead of overflowing int.
		long bytesAvailable = (long) stat.getAvailableBlocks()
				* (long) stat.getBlockSize();

		// Space exactly equal to size passes.
		if (bytesAvailable < size) {
			throw new MozzoNotEnoughSpaceException(filename, size);
		}

		return new File(dir, filename);
	}
}
