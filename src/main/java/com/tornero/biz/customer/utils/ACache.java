/*
 * Each key is a file in the ACache folder. The file holds the expiry time in epoch milliseconds, a
 * newline, then the array's JSON text; put writes that layout and getAsJSONArray reads it back.
 * get makes a new instance on every call, but every instance uses the same folder.
 */
package com.tornero.biz.customer.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A small disk cache in the app's cache folder: one file a key, each with the time it expires.
 */
public class ACache {
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    /**
     * Keeps the array for saveTime seconds.
     */
    public void put(String key, JSONArray value, int saveTime) {
        // The 1000L makes the product a long, so a large saveTime does not overflow int. Example:
        // saveTime 60 at time T stores T + 60000.
        String text = (System.currentTimeMillis() + saveTime * 1000L) + "\n" + value.toJSONString();
        try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The array kept under key, or null when there is none or it has expired.
     */
    public JSONArray getAsJSONArray(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                // Loops because one read may return fewer bytes than were asked for.
                read += in.read(bytes, read, bytes.length - read);
            }
            String text = new String(bytes, StandardCharsets.UTF_8);
            int newline = text.indexOf('\n');
            // A file with no newline gives indexOf -1, and substring(0, -1) throws. That case, a
            // bad number or bad JSON all end in the catch and return null.
            if (Long.parseLong(text.substring(0, newline)) < System.currentTimeMillis()) {
                file.delete();
                return null;
            }
            return JSON.parseArray(text.substring(newline + 1));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public boolean remove(String key) {
        // Returns false when no file exists for the key.
        return new File(dir, key).delete();
    }

    public void clear() {
        // listFiles returns null when the folder is missing, and then nothing is deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
