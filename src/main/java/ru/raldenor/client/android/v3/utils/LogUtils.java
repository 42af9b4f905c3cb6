/*
 * Gathers the app's log files and cleans up the archives left behind. Each get method scans a
 * directory for names with a fixed prefix, wraps most matches in a single-entry zip written next
 * to the source via zipFile, and returns the list. The dc.*.log and KKM driver logs are returned
 * as the original files. removeOldArhives deletes .zip files from the internal and external files
 * directories and should run before collecting again, because leftover zips also match the
 * prefixes.
 */
package ru.raldenor.client.android.v3.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
    protected static Logger logger = LoggerFactory.getLogger(LogUtils.class);

    /**
     * Deletes every .zip in these two directories, not only the ones zipFile made. The external
     * directory is null when shared storage is unavailable and is then skipped.
     */
    public static void removeOldArhives(Context context) throws IOException {
        File logDir = context.getFilesDir();
        if (!logDir.exists()) {
            return;
        }

        File[] files = logDir.listFiles();
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.endsWith(".zip")) {
                file.delete();
            }
        }

        logDir = context.getExternalFilesDir(null);

        if (logDir != null) {
            files = logDir.listFiles();
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.endsWith(".zip")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Each "ytc." file is zipped beside itself, so "ytc.log" yields "ytc.log.zip". A leftover
     * "ytc.log.zip" also matches and would become "ytc.log.zip.zip", hence the cleanup first. A
     * missing directory gives an empty list.
     */
    public static List<File> getYTCLogFile(Context context) throws IOException {
        File logDir = context.getFilesDir();
        if (!logDir.exists()) {
            return new ArrayList<>();
        }

        List<File> logFileList = new ArrayList<>();

        File[] files = logDir.listFiles();
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.startsWith("ytc.")) {
                logFileList.add(zipFile(file));
            }
        }

        return logFileList;
    }


    /**
     * Same scheme as getYTCLogFile for the "front." prefix.
     */
    public static List<File> getFrontLogFile(Context context) throws IOException {
        File logDir = context.getFilesDir();
        if (!logDir.exists()) {
            return new ArrayList<>();
        }

        List<File> logFileList = new ArrayList<>();

        File[] files = logDir.listFiles();
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.startsWith("front.")) {
                logFileList.add(zipFile(file));
            }
        }

        return logFileList;
    }

    /**
     * Same scheme as getYTCLogFile for the "crpt." prefix.
     */
    public static List<File> getCrptLogFile(Context context) throws IOException {
        File logDir = context.getFilesDir();
        if (!logDir.exists()) {
            return new ArrayList<>();
        }

        List<File> logFileList = new ArrayList<>();

        File[] files = logDir.listFiles();
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.startsWith("crpt.")) {
                logFileList.add(zipFile(file));
            }
        }

        return logFileList;
    }

    /**
     * Merges four locations: zipped "pinpad." files, zipped "mmlogger.txt" files, and unzipped
     * dc.*.log files from both cache directories.
     */
    public static List<File> getPinpadLogFiles(Activity activity) throws IOException {
        List<File> logFilesList = new ArrayList<>();
        File logDir = activity.getFilesDir();
        if (!logDir.exists()) {
            return logFilesList;
        }

        File[] files = logDir.listFiles();
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.startsWith("pinpad.")) {
                logFilesList.add(zipFile(file));
            }
        }

        logDir = activity.getExternalFilesDir(null);
        if (logDir != null) {
            files = logDir.listFiles();
            for (File file : files) {
                String fileName = file.getName();
                // This is a prefix test, so a name such as "mmlogger.txt.1" is collected too.
                if (fileName.startsWith("mmlogger.txt")) {
                    logFilesList.add(zipFile(file));
                }
            }
        }

        logDir = activity.getCacheDir();
        files = logDir.listFiles();
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.startsWith("dc.") && fileName.endsWith(".log")) {
                // Added as the original file, without zipping.
                logFilesList.add(file);
            }
        }

        // External cache is absent when shared storage is unavailable
        logDir = activity.getExternalCacheDir();
        if (logDir != null) {
            files = logDir.listFiles();
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.startsWith("dc.") && fileName.endsWith(".log")) {
                    logFilesList.add(file);
                }
            }
        }

        return logFilesList;
    }

    public static List<File> getKKMLogFiles(Context context) throws IOException {
        // The path is fixed under the shared storage root and does not depend on the app's own
        // directories.
        File kkmLogDir = new File(Environment.getExternalStorageDirectory(),
                "/Android/data/ru.raldenor.client.android/files/drivers10/logs/");

        List<File> logFilesList = new ArrayList<>();

        if (!kkmLogDir.exists()) {
            return logFilesList;
        }

        File[] files = kkmLogDir.listFiles();
        for (File file : files) {
            // Skips only .gz files; everything else in the directory, subdirectories included, is
            // returned unzipped.
            if (!file.getName().endsWith(".gz")) {
                logFilesList.add(file);
            }
        }

        return logFilesList;
    }

    /**
     * Writes the archive beside the source as "<path>.zip" and overwrites any existing archive
     * with that name.
     */
    private static File zipFile(File file) throws IOException {
        String sourceFilePath = file.getAbsolutePath();
        String zipFile = sourceFilePath + ".zip";
        ZipOutputStream zipOutputStream = null;
        try {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
            File sourceFile = new File(sourceFilePath);
            ZipEntry zipEntry = new ZipEntry(sourceFile.getName());

            zipOutputStream.putNextEntry(zipEntry);
            // Reads the whole file into memory. The entry holds only the base name, so extracting
            // it recreates the file without any directories.
            zipOutputStream.write(FileUtils.readFileToByteArray(sourceFile));

            // The return value is computed before finally closes the stream. close writes the
            // zip's closing directory, so the archive is complete by the time the caller receives
            // it.
            return new File(zipFile);
        } finally {
            if (zipOutputStream != null) {
                zipOutputStream.close();
            }
        }

    }

}
