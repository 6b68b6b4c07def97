/*
 * Writes log lines to one file under the app's external Android/data directory and reads back its
 * tail. init starts a dedicated HandlerThread and hands a handler on it to the logging library's
 * disk strategy, so each formatted CSV line arrives as a message and is appended off the caller's
 * thread. The file is deleted and started fresh once it reaches maxLogSize, and readTail reads the
 * same path the handler writes to.
 */
package me.zallefen.go.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.DiskLogStrategy;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileLogger {
    /**
     * 1 MiB (1048576 bytes); a file at or above this size is deleted before the next write.
     */
    protected static int maxLogSize = 1048576;

    public static String getLogDir(Context context) {
        return Environment.getExternalStorageDirectory() + File.separator + "Android"
                + File.separator + "data"
                + File.separator + context.getPackageName();
    }

    public static void init(Context context) {
        //create a new thread for file logger
        HandlerThread t = new HandlerThread("AndroidLogger." + System.currentTimeMillis());
        // Each call starts one more thread and registers one more disk adapter.
        t.start();
        //create file logger
        Handler h = new FileLogHandler(t.getLooper(), getLogDir(context), getLogFileName(), maxLogSize);
        DiskLogStrategy logStrategy = new DiskLogStrategy(h);
        CsvFormatStrategy formatStrategy = CsvFormatStrategy.newBuilder().logStrategy(logStrategy).build();
        Logger.addLogAdapter(new DiskLogAdapter(formatStrategy));
    }


    static class FileLogHandler extends Handler {
        private final String logDir;
        private final String fileName;
        private final int maxSize;

        FileLogHandler(Looper looper, String logDir, String fileName, int maxSize) {
            super(looper);
            this.logDir = logDir;
            this.maxSize = maxSize;
            this.fileName = fileName;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj holds one already formatted line. The file is reopened in append mode for
            // every message, so no writer stays open between lines.
            String data = (String) msg.obj;
            File logfile = getLogFile(logDir, fileName);
            FileWriter fw = null;
            try {
                fw = new FileWriter(logfile, true);
                writeLine(fw, data);
                fw.flush();
                fw.close();
            } catch (IOException e) {
                // On a write failure the writer is still closed if it was opened, and the failed
                // line is dropped.
                if (null != fw) {
                    try {
                        fw.flush();
                        fw.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }

        private void writeLine(FileWriter fw, String data) throws IOException {
            // Appends the text unchanged, adding no separator.
            fw.append(data);
        }

        private File getLogFile(String logDir, String fileName) {
            File logdir = new File(logDir);
            if (!logdir.exists()) {
                logdir.mkdirs();
            }
            File logfile = new File(logdir, fileName);
            if (logfile.exists()) {
                // The size check happens before each write, so the file can end past maxSize by
                // the last appended line. Example: at 1048600 bytes it is deleted, and the next
                // line starts a new file.
                if (logfile.length() >= this.maxSize) {
                    logfile.delete();
                    logfile = new File(logdir, fileName);
                }
            }
            return logfile;
        }
    }

    public static byte[] readTail(Context context, int size) {
        String logfilePath = new StringBuilder(FileLogger.getLogDir(context))
                .append(File.separator).append(FileLogger.getLogFileName()).toString();
        byte[] output = null;
        try (RandomAccessFile logfile = new RandomAccessFile(logfilePath, "r")) {
            // Example: a 5000-byte file with size 1024 seeks to 3976 and returns the last 1024
            // bytes; a 300-byte file returns all 300.
            if (logfile.length() > size) {
                logfile.seek(logfile.length() - size);
            } else {
                size = (int) logfile.length();
            }
            output = new byte[size];
            logfile.readFully(output);
        } catch (IOException e) {
            // Returns null when the file is missing or unreadable.
            e.printStackTrace();
        }

        return output;
    }

    public static String getLogFileName() {
        return "cif_lg.log";
    }
}
