/*
 * Stores serialized messages as length-prefixed records in files under a shared root path and
 * reads them back. Writers call writeReq, which picks a target file or `rec` subfolder using size
 * and count limits from the Agnes config. writeRequest then appends a four-byte big-endian length
 * and the bytes, and can add a done marker. Readers list names with getReqFiles, decode records
 * with getReq (or getReqWithDone for marked subfolders), and then clear or delete what they read.
 * The static root set by setMsgPath is put in front of most relative paths, so it has to be set
 * before the other calls.
 */
package com.letv.tracker.msg.recorder;

import com.letv.tracker.error.TrackerException;
import com.letv.tracker2.agnes.Agnes;
import com.letv.tracker2.util.TrackerLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MessageUtil {
	
	
	
	protected static final String MAKE_DIR_FAILED = "Failed to make directory to save message instance.";
	
	protected static final String WRITE_MSG_FAILED = "Failed to write message to file.";
	
	protected static final String READ_MSG_FAILED = "Failed to read message from file.";
	
	protected static final String PARSE_MSG_FAILED = "Failed to parse message from file.";
	
	protected static final String CLOSE_FILE_FAILED = "Failed to close file";
	
	protected static final String DONE_FAILED = "Failed to write a done file";
	
	protected static final String READ_INT_FAILED = "Failed to read a int value from file, reach the end of the file.";
	
	protected static final String CLEAR_FILE_FAILED = "Failed to clear file.";
	
	protected static final String DELETE_FILE_FAILED = "Failed to delete file.";
	
	private static final String TAG = "AgnesTracker_MsgUtl";
	
	/**
	 * Root that getDir, fileExists, getReqFiles, getReq, getReqWithDone and the relative-path
	 * overloads of deleteDir and clearFile put in front of their path argument.
	 */
	private static String msgPath;
	
	private static String cachePath;
	
	/**
	 * Always cachePath plus "/unsent"; set together with cachePath by setCachePath.
	 */
	private static String unsentPath;

	
	MessageUtil() {
	
	}
	
	

	
	public static synchronized void setMsgPath(String path) {
		msgPath=path;
	}
	public static synchronized String getMsgPath() {
		return msgPath;
	}
	/**
	 * Byte length at which writeReq stops appending to a numbered log file and moves to the next
	 * one.
	 */
	private static synchronized int getRecFileSize() {
		return Agnes.getInstance().getConfig().getRecFileSize();
	}

	/**
	 * Besides storing both paths, creates the unsent folder if it is missing; a failed mkdirs is
	 * only logged, not thrown.
	 */
	public static void setCachePath(String path) {
		cachePath = path;
		unsentPath = path+ "/unsent";
		File fld = new File(unsentPath);
		if (!fld.exists()) {
			boolean blnmk = fld.mkdirs();
			if (blnmk) {
				TrackerLog.log(TAG, "", "path:" + unsentPath + " create success");
			} else {
				TrackerLog.log(TAG, "", "path:" + unsentPath + " create fail");
			}
		}

	}

	public static String getCachePath() {
		return cachePath;
	}

	public static String getUnsentPath() {
		return unsentPath;
	}

	/**
	 * Probes pname_0, pname_1 and so on, and returns the first name with no existing file; if
	 * pname_0 and pname_1 exist, it returns pname_2. The file is not created here.
	 */
	public static String getSaveFileName(String pname) {
		int inc = 0;
		String sfile = pname + "_" + Integer.toString(inc);
		while (true) {
			try {
				File file = new File(sfile);
				if (!(file.exists())) {
					break;
				}
				inc++;
			} catch (Exception e) {
				TrackerLog.error(TAG, "", "failed to get filename");
			}
			sfile = pname + "_" + Integer.toString(inc);
		}
		return sfile;

	}
	
	/**
	 * Entry count at which writeReq treats a recN folder as full and moves to recN+1.
	 */
	private static synchronized int getRecFiles() {
		return Agnes.getInstance().getConfig().getRecFiles();
	}
	
	protected static void writeReq(String logPath,String fileName, byte[] msg,
			boolean needDone) {
		// Without a done marker, the target is fileName.N in logPath, where N is the lowest number
		// whose file is missing or below getRecFileSize. With a limit of 1000, Requests.log.0 at
		// 1200 bytes and Requests.log.1 at 300 bytes give Requests.log.1. The check happens before
		// the append, so a file can pass the limit by one record.
		if (!needDone) {
			String folder = getDir(logPath);
			int incremental = 0;
			String realName = fileName + "." + incremental;

			while (true) {
				try {
					File file = new File(folder + "/" + realName);
					if (file.exists() && file.length() >= getRecFileSize()) {
						incremental++;
						realName = fileName + "." + incremental;
					} else {
						break;
					}
				} catch (Exception e) {
					TrackerLog.error(TAG, logPath, "Failed to get file size");
					break;
				}
			}
			writeRequest(logPath, realName, msg, needDone);

		} else {
			// With a done marker, logPath is split at its last slash and a recN folder goes
			// between the parts: "/Unsent/PlayRequest/1/2/1700" becomes
			// "/Unsent/PlayRequest/1/2/rec0/1700". N is the lowest number whose folder is missing
			// or has fewer than getRecFiles entries. A logPath with no slash writes nothing.
			int pathIndex = logPath.lastIndexOf("/");
			if (pathIndex > -1) {
				int incremental = 0;
				String pathPre = logPath.substring(0, pathIndex);
				String pathSuf = logPath.substring(pathIndex);
				String folder = getDir(pathPre);
				String mFolder = String.format("/rec%d", incremental);
				while (true) {
					try {
						File file = new File(folder + mFolder);
						if (file.exists() && file.isDirectory()
								&& file.listFiles().length >= getRecFiles()) {
							incremental++;
							mFolder = String.format("/rec%d", incremental);
						} else {
							break;
						}
					} catch (Exception e) {
						TrackerLog.error(TAG, logPath, "Failed to get file size");
						break;
					}
				}
				// Here the file keeps its bare name with no numeric suffix, because each message
				// gets its own folder.
				writeRequest(pathPre + mFolder + pathSuf, fileName, msg,
						needDone);

			}
		}
	}
	
	/**
	 * Appends one record, a writeInt length followed by the message bytes, creating the folder
	 * through getDir. With needDone it then creates a "done" file beside the record, and
	 * getReqWithDone only reads folders that have one. createNewFile returns false when the marker
	 * already exists, and that is logged as a failure. Errors are logged, not thrown, and the
	 * stream is closed in finally.
	 */
	private static void writeRequest(String logPath,String fileName, byte[] msg, boolean needDone) {
		OutputStream fo = null;
		try {
			String folder = getDir(logPath);//Log dir name
			fo = new FileOutputStream(folder + "/" + fileName, true);
			int dataLen = msg.length;
			writeInt(fo, dataLen);
			fo.write(msg);
			if(needDone) {
				File doneFile = new File(folder + "/done");
				boolean isCreated = doneFile.createNewFile();
				if(!isCreated) {
					TrackerLog.error(TAG, logPath, DONE_FAILED);
				}
				
			}
		} catch (Exception e) {
			TrackerLog.error(TAG, logPath, WRITE_MSG_FAILED, e);
		} finally {
			try {
				if (fo != null)
					fo.close();
			} catch (Exception e) {
				TrackerLog.error(TAG, logPath, CLOSE_FILE_FAILED, e);
			}
		}
	
		
	}
	
	/**
	 * Returns the names of the direct entries under msgPath plus filePath, files and folders
	 * alike, in listFiles order; the list is empty when the folder is missing.
	 */
	protected static List<String> getReqFiles(String filePath) {
		List<String> list = new ArrayList<String>();
		File folder = new File(MessageUtil.getMsgPath() + filePath);
		if (folder.exists() && folder.isDirectory()) {
			for (final File fileEntry : folder.listFiles()) {
				list.add(fileEntry.getName());
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Reads records while available reports bytes left; each record is a readInt length followed
	 * by that many bytes. On any exception it returns the records gathered so far, and the stream
	 * is closed either way.
	 */
	protected static List<byte[]> getReq(String filePath) {
		List<byte[]> list = new ArrayList<byte[]>();
		InputStream fi = null;
		try {

			fi = new FileInputStream(MessageUtil.getMsgPath() + filePath);
			if (fi != null) {

				while (fi.available() > 0) {
					// A truncated length prefix throws, and the catch below keeps the records
					// already read.
					int len = readInt(fi);
					byte[] b = new byte[len];
					int ac = fi.read(b);

					// A read that returns -1 is logged and its record is skipped; the loop
					// condition then decides whether to continue.
					if (ac > -1) {
						list.add(b);
					} else {
						TrackerLog.error(TAG, filePath, READ_MSG_FAILED);
					}
				}
			}
		} catch (Exception e) {
			TrackerLog.error(TAG, filePath, READ_MSG_FAILED, e);
			return list;
		} finally {
			try {
				if (fi != null)
					fi.close();
			} catch (Exception e) {
				TrackerLog.error(TAG, filePath, CLOSE_FILE_FAILED, e);
			}
		}
		return list;
	}
	/**
	 * Reads every record of each subfolder that holds a done marker, through getReq. A failure
	 * in one subfolder is logged and the others are still read. listFiles returns null for a missing
	 * folder, so callers check existence first.
	 */
	protected static List<byte[]> getReqWithDone(String filePath, String fileName) {
		List<byte[]> list = new ArrayList<byte[]>();
		File folder = new File(MessageUtil.getMsgPath() + filePath);
		
		for (final File fileEntry : folder.listFiles()) {
			if(fileEntry.isDirectory()) {
				File doneFile = new File(fileEntry.getAbsolutePath() + "/" + "done");
				if(doneFile.exists()) {
					// In the unsent layout each subfolder here is one message folder named by its
					// currentTime, holding the done marker and the record file.
					list.addAll(getReq(filePath + "/" + fileEntry.getName() + "/" + fileName));
				} 
			}
		}
		return list;
	}
	/**
	 * Resolves name under msgPath, creates missing folders, and returns the absolute path. Only an
	 * exception from mkdirs becomes a TrackerException; a false return is not checked here.
	 */
	protected static String getDir(String name) {

		String path = MessageUtil.getMsgPath() + name;
		File reqPath = new File(path);
		if (!reqPath.exists()) {
			try {
				reqPath.mkdirs();
			} catch (Exception e) {
				throw new TrackerException(MAKE_DIR_FAILED, e);
			}
		}
		return reqPath.getAbsolutePath();
	}
	
	protected static boolean fileExists(String name) {
		String path = MessageUtil.getMsgPath() + name;
		File reqPath = new File(path);
		return reqPath.exists();
	}
	
	/**
	 * Takes a full path. Deletes depth-first because File.delete fails on a folder that still has
	 * entries; each failed delete is logged and the walk goes on.
	 */
	protected static void deleteDir(String name) {
		try {
			File toDel = new File(name);
			if(toDel.exists()) {
				if(toDel.isDirectory()) {
					for(final File fileEntry: toDel.listFiles()) {
						deleteDir(fileEntry.getAbsolutePath());
					}
				}
				boolean isDeleted = toDel.delete();
				if(!isDeleted) {
					TrackerLog.error(TAG, name, DELETE_FILE_FAILED);
				}
			}
		}catch(Exception e) {
			TrackerLog.error(TAG, name, DELETE_FILE_FAILED, e);
		}
	}
	/**
	 * With isFullPath false, name is relative and msgPath is put in front of it.
	 */
	protected static void deleteDir(String name, boolean isFullPath) {
		if(!isFullPath) {
			deleteDir(getMsgPath() + name);
		} else {
			deleteDir(name);
		}
	}
	/**
	 * Opening FileOutputStream without append truncates an existing regular file, so the file
	 * stays in place and its name can be reused by later writes; folders and missing paths are
	 * left alone.
	 */
	protected static void clearFile(String name) {
		File reqPath = new File(name);
		if (reqPath.exists() && !reqPath.isDirectory()) {
			OutputStream fo = null;
			try {
				fo = new FileOutputStream(reqPath);
				String emStr = "";
				fo.write(emStr.getBytes("UTF-8"));
			} catch (Exception e) {
				TrackerLog.error(TAG, name, CLEAR_FILE_FAILED, e);
			} finally {
				try {
					if (fo != null)
						fo.close();
				} catch (Exception e) {
					TrackerLog.error(TAG, name, CLOSE_FILE_FAILED, e);
				}
			}
		}
	}
	
	protected static void clearFile(String name, boolean isFullPath) {
		if(!isFullPath) {
			clearFile(getMsgPath() + name);
		} else {
			clearFile(name);
		}
	}
	
	
	/**
	 * Writes v big-endian, high byte first: 300 becomes 00 00 01 2C. This is the length prefix
	 * that readInt decodes.
	 */
	public static void writeInt(OutputStream out, int v) throws IOException {
		out.write((v >>> 24) & 0xFF);
		out.write((v >>> 16) & 0xFF);
		out.write((v >>> 8) & 0xFF);
		out.write((v >>> 0) & 0xFF);
	}
	/**
	 * Reverses writeInt, so 00 00 01 2C gives 300. Each read returns -1 at end of stream, which
	 * makes the OR negative, so a prefix with fewer than four bytes raises TrackerException
	 * instead of returning a value.
	 */
	public static int readInt(InputStream in) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new TrackerException(READ_INT_FAILED);
		}
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

}
