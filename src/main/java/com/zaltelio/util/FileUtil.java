package com.zaltelio.util;

import java.io.File;

public class FileUtil {

    /**
     * 존재하고 읽을 수 있는 파일인지 검사
     */
    public static boolean isValidFile(String path) {
        File file = new File(path);
        // False for directories, missing paths and unreadable files. A null path makes new File
        // throw NullPointerException.
        return file.isFile() && file.canRead();
    }
}
