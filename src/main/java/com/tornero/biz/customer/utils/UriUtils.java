package com.tornero.biz.customer.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * Uris of the app's files for other apps (through the app's FileProvider), files of picked Uris,
 * and downloads saved as files.
 */
public class UriUtils {

    public static Uri getUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * The file path of a file: or media content: Uri, or null when it has none.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves a download's body as file, creating its folder on first use, and tells whether it is
     * whole. An error status (such as 404) or a copy cut short leaves no file, so the file is never
     * taken for the download later; the streams are closed either way.
     */
    public static boolean saveBody(Response response, File file) {
        if (!response.isSuccessful()) {
            response.close();
            return false;
        }
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        byte[] buf = new byte[2048];
        int len;
        try (FileOutputStream fos = new FileOutputStream(file);
             InputStream is = response.body().byteStream()) {
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            return true;
        } catch (IOException e) {
            file.delete();
            return false;
        }
    }
}
