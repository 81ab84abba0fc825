/*
 * Path-string helpers, deletion, size, copying and partial reading of files, plus content-provider
 * lookups that map a Uri to a file path. Path methods split strings at the last '/' and the last
 * '.', while size and deletion walk directories recursively, using a null listFiles result to tell
 * files from directories. Copy, read and query failures are logged through Logger and come back as
 * false or null rather than exceptions, and streams are closed through TimeUtil.closeQuietly.
 */
package com.selroria.lubanmobile.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

/**
 * File and path helpers.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    public static boolean fileExists(String path) {
        // A null path counts as absent instead of throwing.
        return path != null && new File(path).exists();
    }

    public static long getFileSize(String path) {
        // File.length gives 0 for a missing file; for a directory its value is unspecified, so use
        // getDirectorySize there.
        return path == null ? 0 : new File(path).length();
    }

    /**
     * The part after the last separator, e.g. "/a/b.pdf" gives "b.pdf".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // Without any '/' lastIndexOf gives -1 and the whole path comes back; a path ending in '/'
        // gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The extension without the dot, e.g. "pdf" for "/a/b.pdf"; null when the name has none.
     */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // A trailing dot counts as no extension, so "b." gives null, while ".bashrc" (dot at 0)
        // gives "bashrc".
        return (dot < 0 || dot == name.length() - 1) ? null : name.substring(dot + 1);
    }

    /**
     * The path without the extension of its last part: "a/abc.pdf" gives "a/abc".
     */
    public static String getFileNameWithoutExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        // The dot must lie after the last '/', so a dot inside a folder name is kept: in
        // "a.d/file" the dot at 1 is before the slash at 3, and the path comes back whole.
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    public static String getParentDirectory(String path) {
        // Null when the path has no parent part, such as a bare file name.
        return new File(path).getParent();
    }

    /**
     * For example 512 gives "512B", 1536 gives "1.50KB" and 3145728 gives "3.00MB".
     */
    public static String formatFileSize(long size) {
        DecimalFormat format = new DecimalFormat("0.00");
        // Below 1024 bytes no decimals are shown; each unit is 1024 of the one before, and
        // anything from 1024 MB up stays in GB.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / 1024.0 / 1024) + "MB";
        }
        return format.format(size / 1024.0 / 1024 / 1024) + "GB";
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Deletes everything under path, and path itself when deleteSelf is true.
     */
    public static void deleteRecursively(String path, boolean deleteSelf) {
        deleteRecursively(new File(path), deleteSelf);
    }

    private static void deleteRecursively(File file, boolean deleteSelf) {
        // listFiles gives null for a plain file or an unreadable directory, which ends the
        // recursion at that node.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child, true);
            }
        }
        // Children go first because File.delete removes a directory only when it is empty; the
        // result of delete is not checked, so the walk goes on past items it could not remove.
        if (deleteSelf) {
            file.delete();
        }
    }

    public static long getDirectorySize(String path) {
        return getSize(new File(path));
    }

    private static long getSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            // No child list means a file or something unreadable; only real files add their
            // length, others add 0.
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /**
     * Copies src to dst, creating the folders of dst.
     */
    public static boolean copyFile(String src, String dst) {
        File dstFile = new File(dst);
        File parent = dstFile.getParentFile();
        // Missing folders are made first because FileOutputStream cannot create them; if mkdirs
        // fails the copy stops with false before opening anything.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dstFile);
            // Copies in 16 KiB chunks, writing only the len bytes each read returned, so the last
            // partial chunk adds no extra bytes.
            byte[] buffer = new byte[16 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "copy " + src + " to " + dst + " failed!", e);
            return false;
        } finally {
            // Both streams are closed on success and on failure; either may still be null if
            // opening failed.
            TimeUtil.closeQuietly(in);
            TimeUtil.closeQuietly(out);
        }
    }

    /**
     * Reads at most maxSize bytes of file from offset; null when nothing can be read.
     */
    public static byte[] readBytes(long offset, File file, int maxSize) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long remain = raf.length() - offset;
            // Null when offset is at or past the end of the file.
            if (remain <= 0) {
                return null;
            }
            // The length is the smaller of maxSize and remain, so the cast stays in int range:
            // maxSize 4096 with 100 bytes left reads 100. readFully then fills exactly that many
            // or throws, which the catch turns into null.
            byte[] data = new byte[(int) Math.min(maxSize, remain)];
            raf.seek(offset);
            raf.readFully(data);
            return data;
        } catch (IOException e) {
            Logger.error(TAG, "read " + file + " failed!", e);
            return null;
        } finally {
            TimeUtil.closeQuietly(raf);
        }
    }

    /**
     * The _data column of the content row, which holds its file path.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read; getColumnIndexOrThrow throws if the column is
                // absent, which the catch logs before null is returned.
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (Exception e) {
            Logger.error(TAG, "query " + uri + " failed!", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        // These checks compare only the Uri authority; calling equals on the constant makes a null
        // authority give false.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }
}
