package com.tornero.biz.customer.utils;

/**
 * Keys of the extras that hand an app update to DownloadService.
 */
public class Constant {
    public static final String APK_DOWNLOAD_URL = "apk_download_url";
    public static final String APK_MD5 = "apk_md5";
    public static final String APK_FILESIZE = "apk_filesize";
}
