/*
 * Writes timestamped log lines to Android logcat and appends them to a log file under external
 * storage, using static state that every instance shares. initLog must run first: it stores the
 * application context, records the app version, turns logging on and calls initConfiguration.
 * initConfiguration creates a new file named after the current time, opens a stream to it and
 * writes a header block. Each level method formats its line, calls initConfiguration again when
 * the file is gone or has reached the size limit, and then writes the bytes through the shared
 * stream.
 */
package com.evsalor.baseutil.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.evsalor.baseutil.info.AppInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DefaultLogger implements Logger {
    private static final String TAG = "AppLog";
    private static String fileName;
    private static String writeFilePath;
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; once the current file reaches this length, the next log
     * call starts a new file and the old one is left as it is.
     */
    private static final long maxFileSize = 50 * 1024 * 1024;
    /**
     * Stream into the current log file, replaced on every rotation; while it is null, lines still
     * reach logcat but are not written to the file.
     */
    private static FileOutputStream out = null;
    /**
     * Becomes true after the first initConfiguration; the level methods check it so they can
     * configure the file on first use.
     */
    private static boolean hasConfiguration = false;
    private static File writeLogFile = null;
    /**
     * Gate for all output; only initLog sets it, and nothing here clears it, so any later initLog
     * call returns early.
     */
    private static boolean enableLog = false;
    /**
     * Holds the application context rather than the caller's, so this static field does not keep
     * an Activity alive; initConfiguration needs it for getExternalFilesDirs.
     */
    private static Context context;

    @Override
    public synchronized void initLog(Context c) {
        Log.i("DefaultLog", "enableAppLog :" + enableLog);
        if (enableLog) {
            return;
        }
        context = c.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        // If the lookup fails, AppInfo.APP_VERSION keeps its earlier value and the header prints
        // that value.
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (null != info){
            AppInfo.APP_VERSION = info.versionName;
        }
        // Must be set before initConfiguration, because writeHeaderLine drops every message while
        // this flag is false, so the file header would be lost.
        enableLog = true;
        initConfiguration();
    }

    @Override
    public synchronized void reInitLog() {
        if (!enableLog) {
            return;
        }
        initConfiguration();
    }
    @Override
    public void checkLogFileExist() {
    }
    @Override
    public synchronized void e(String tag, String msg) {
        if (!enableLog) {
            return;
        }
        if (!hasConfiguration) {
            initConfiguration();
        }
        // A deleted file reports length 0, so the exists() check is what catches deletion; either
        // case opens a new file named for the current second.
        if ((writeLogFile.length() >= maxFileSize) || (!writeLogFile.exists())) {
            initConfiguration();
        }
        msg = getSystemDate() + " [Error] [" + tag + "] [" + msg + "]\n";
        Log.e(TAG, msg);
        try {
            if (out != null) {
                // getBytes uses the platform default charset; if a write fails, the error is
                // printed and only the file copy of the line is lost.
                out.write(msg.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void i(String tag, String msg) {
        if (!enableLog) {
            return;
        }
        if (!hasConfiguration) {
            initConfiguration();
        }
        if ((writeLogFile.length() >= maxFileSize) || (!writeLogFile.exists())) {
            initConfiguration();
        }

        msg = getSystemDate() + " [Info ] [" + tag + "] [" + msg + "]\n";
        Log.i(TAG, msg);
        try {
            if (out != null) {
                out.write(msg.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void w(String tag, String msg) {
        if (!enableLog) {
            return;
        }
        if (!hasConfiguration) {
            initConfiguration();
        }
        if ((writeLogFile.length() >= maxFileSize) || (!writeLogFile.exists())) {
            initConfiguration();
        }

        msg = getSystemDate() + " [Warn ] [" + tag + "] [" + msg + "]\n";
        try {
            if (out != null) {
                out.write(msg.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void d(String tag, String msg) {
        if (!enableLog) {
            return;
        }
        if (!hasConfiguration) {
            initConfiguration();
        }
        if ((writeLogFile.length() >= maxFileSize) || (!writeLogFile.exists())) {
            initConfiguration();
        }
        msg = getSystemDate() + " [Debug] [" + tag + "] [" + msg + "]\n";
        Log.i(TAG, msg);
        try {
            if (out != null) {
                out.write(msg.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public String getRelativeLogFileName() {
        return fileName;
    }
    @Override
    public String getAbsoluteLogFileName() {
        return writeFilePath;
    }
    private void initConfiguration() {
        Log.i("1111", "initConfiguration");
        fileName = null;
        Date current = new Date();
        SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);
        String fileDir;
        // On API 19 and above, the second entry from getExternalFilesDirs is used when it exists
        // and has a non-empty path; entries can be null, so every other case falls back to a
        // folder at the top of primary external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] fs = context.getExternalFilesDirs(null);
            Log.i("1111", "fs = " + fs);
            if (fs != null && fs.length >= 2) {
                if (fs[1] == null || fs[1].getAbsolutePath() == null || fs[1].getAbsolutePath().isEmpty()) {
                    fileDir = Environment.getExternalStorageDirectory().toString() + "/BpSCam_APP_Log/";
                } else {
                    fileDir = fs[1].getAbsolutePath() + "/BpSCam_APP_Log/";
                }
            } else {
                fileDir = Environment.getExternalStorageDirectory().toString() + "/BpSCam_APP_Log/";
            }
        } else {
            fileDir = Environment.getExternalStorageDirectory().toString() + "/BpSCam_APP_Log/";
        }
        Log.i("1111", "AppLogPath = " + fileDir);
        fileName = "BpSCamAPP_" + fileNameFormat.format(current) + ".log";
        // The directory has to exist before FileOutputStream can open the file, and createFile
        // makes it with mkdirs.
        createFile(fileDir, fileName);
        writeFilePath = fileDir + fileName;

        Log.d("1111", "writeFilePath =" + writeFilePath);
        writeLogFile = new File(writeFilePath);
        // The previous stream is closed before it is replaced, so rotation does not leave the old
        // file descriptor open.
        if (out != null) {
            closeWriteStream();
        }
        try {
            out = new FileOutputStream(writeFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Marks the logger as ready so the level methods skip lazy configuration from here on.
        hasConfiguration = true;

        // The header uses writeHeaderLine rather than i because i checks configuration and
        // rotation, which could call back into this method.
        writeHeaderLine("AppInfo", "========================================================");
        // Uses the same Date and formatter as the file name, so the header time matches the name.
        writeHeaderLine("AppInfo", "-- Date Time: " + fileNameFormat.format(current) + " --");
        writeHeaderLine("AppInfo", "-- APP Version: " + AppInfo.APP_VERSION + " --");
        writeHeaderLine("AppInfo", "-- Android OS: " + Build.VERSION.RELEASE + " (" + Build.BRAND + " " + Build.MODEL + ") --");
        writeHeaderLine("AppInfo", "-- SDK Version: " + AppInfo.SDK_VERSION + " --");
        writeHeaderLine("AppInfo", "========================================================");
    }

    @SuppressLint("SimpleDateFormat")
    private String getSystemDate() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date());
    }

    /**
     * Formats a line exactly as i does, but skips the configuration and size checks, so it is safe
     * to call from inside initConfiguration.
     */
    private void writeHeaderLine(String tag, String msg) {
        if (!enableLog) {
            return;
        }
        msg = getSystemDate() + " [Info ] [" + tag + "] [" + msg + "]\n";
        Log.i(TAG, msg);
        try {
            if (out != null) {
                out.write(msg.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void closeWriteStream() {
        Log.i("1111", "closeWriteStream");
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * dirPath must end in "/", because the file name is appended to it directly; the results of
     * mkdirs and createNewFile are ignored, and failures are only logged.
     */
    private void createFile(String dirPath, String fileName) {
        File rootFile;
        Log.i("FileOper", "start createFile");
        if (dirPath != null) {
            rootFile = new File(dirPath);
            if (!rootFile.exists()) {
                rootFile.mkdirs();
            }
        }
        File file = new File(dirPath + fileName);
        Log.i("FileOper", "directoryPath+fileName =" + dirPath + fileName);
        if (!file.exists()) {
            Log.i("FileOper", "file is not exists,need to create!");
            try {
                file.createNewFile();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.i("FileOper", "FileNotFoundException");
            } catch (IOException e) {
                Log.i("FileOper", "IOException");
                e.printStackTrace();
            }
        }
    }

}
