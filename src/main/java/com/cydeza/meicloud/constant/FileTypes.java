/*
 * Classifies a file name into an integer type code by its extension. Ten static lists of
 * upper-case, dot-prefixed extensions are filled once in the static initializer. getFileType takes
 * the text from the last dot, upper-cases it, and checks the lists in a fixed order, returning the
 * first matching code or -999. isOfficeType and isUnsupportedType then test those codes, so they
 * must stay in step with the values getFileType returns.
 */
package com.cydeza.meicloud.constant;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.util.TextUtils;

@SuppressLint("DefaultLocale")
public class FileTypes {
    /**
     * These lists are public and mutable, and each entry must be upper case with a leading dot,
     * because lookups compare the upper-cased extension with exact equals.
     */
    public static ArrayList<String> photoExtensions = new ArrayList<String>();
    public static ArrayList<String> rawExtensions = new ArrayList<String>();
    public static ArrayList<String> docExtensions = new ArrayList<String>();
    public static ArrayList<String> sheetExtensions = new ArrayList<String>();
    public static ArrayList<String> slideExtensions = new ArrayList<String>();
    public static ArrayList<String> pdfExtensions = new ArrayList<String>();
    public static ArrayList<String> textExtensions = new ArrayList<String>();
    public static ArrayList<String> videoExtensions = new ArrayList<String>();
    public static ArrayList<String> audioExtensions = new ArrayList<String>();
    public static ArrayList<String> archiveExtensions = new ArrayList<String>();

    static {
        if (photoExtensions != null) {
            photoExtensions.add(".JPG");
            photoExtensions.add(".PNG");
            photoExtensions.add(".BMP");
            photoExtensions.add(".GIF");
            photoExtensions.add(".TIFF");
            photoExtensions.add(".JPEG");
            photoExtensions.add(".HEIC");
            photoExtensions.add(".WEBP");
        }
        if (rawExtensions != null) {
            rawExtensions.add(".MOS");
            rawExtensions.add(".CR2");
            rawExtensions.add(".ERF");
            rawExtensions.add(".RAF");
            rawExtensions.add(".3FR");
            // .TIF is only in the raw list while .TIFF is in the photo list, so the two spellings
            // get different codes (4 and 1).
            rawExtensions.add(".TIF");
            rawExtensions.add(".DNG");
            rawExtensions.add(".MEF");
            rawExtensions.add(".MRW");
            rawExtensions.add(".NEF");
            rawExtensions.add(".ORF");
            rawExtensions.add(".RW2");
            rawExtensions.add(".PEF");
            rawExtensions.add(".ARW");
            rawExtensions.add(".RAW");
        }
        if (videoExtensions != null) {
            videoExtensions.add(".MP4");
            videoExtensions.add(".AVI");
            videoExtensions.add(".3GP");
            videoExtensions.add(".MKV");
            videoExtensions.add(".WMV");
            videoExtensions.add(".RMVB");
            videoExtensions.add(".FLV");
            videoExtensions.add(".TS");
            videoExtensions.add(".MOV");
            videoExtensions.add(".M4V");
            videoExtensions.add(".RM");
            videoExtensions.add(".MPEG");
            videoExtensions.add(".VOB");
            videoExtensions.add(".MPG");
        }
        if (audioExtensions != null) {
            audioExtensions.add(".MP3");
            audioExtensions.add(".WMA");
            audioExtensions.add(".WAV");
            audioExtensions.add(".OGG");
            audioExtensions.add(".FLAC");
            audioExtensions.add(".ALAC");
            audioExtensions.add(".APE");
            audioExtensions.add(".AAC");
            // The hyphen is part of the entry, so only a name whose text after its last dot is
            // exactly "ac-3" in any case matches.
            audioExtensions.add(".AC-3");
            audioExtensions.add(".DTS");
        }
        if (archiveExtensions != null) {
            archiveExtensions.add(".RAR");
            archiveExtensions.add(".ZIP");
        }

        docExtensions.add(".DOC");
        docExtensions.add(".DOCX");
        sheetExtensions.add(".XLS");
        sheetExtensions.add(".XLSX");
        slideExtensions.add(".PPT");
        slideExtensions.add(".PPTX");
        pdfExtensions.add(".PDF");
        textExtensions.add(".TXT");
    }

    /***
     * 根据后缀获取文件类型
     */
    public static int getFileType(String fileName) {
        // The extension is upper-cased in US English, so the lookup does not depend on the
        // device language setting.
        String fileExtension = getFileExtension(fileName);
        // A name without a dot becomes the empty string, which is in no list, so it ends as -999.
        if (TextUtils.isEmpty(fileExtension))
            fileExtension = "";
        else
            fileExtension = fileExtension.toUpperCase(Locale.US);

        // As the initializer fills them, no extension sits in two lists, so the order of these
        // checks picks the code only if callers add duplicates. Example: "IMG_1.heic" gives
        // ".heic", which is upper-cased to ".HEIC", found in photoExtensions, and returns 1.
        if (photoExtensions.contains(fileExtension)) {
            return 1;
        } else if (rawExtensions.contains(fileExtension)) {
            return 4;
        } else if (audioExtensions.contains(fileExtension)) {
            return 2;
        } else if (videoExtensions.contains(fileExtension)) {
            return 3;
        } else if (archiveExtensions.contains(fileExtension)) {
            return 6;
        }
        // 办公文档
        else if (docExtensions.contains(fileExtension)) {
            return 7;
        } else if (sheetExtensions.contains(fileExtension)) {
            return 8;
        } else if (slideExtensions.contains(fileExtension)) {
            return 9;
        } else if (pdfExtensions.contains(fileExtension)) {
            return 10;
        } else if (textExtensions.contains(fileExtension)) {
            return 11;
        } else {
            return -999;
        }
    }

    /***
     * 获取文件后缀
     */
    public static String getFileExtension(String path) {
        if (TextUtils.isEmpty(path))
            return null;
        // The last dot anywhere in the path is used, so "a.tar.gz" yields ".gz". A dot in a
        // directory name, as in "dir.v2/file", yields ".v2/file", and a trailing dot yields ".".
        int index = path.lastIndexOf(".");
        if (index < 0)
            return null;
        return path.substring(index, path.length());
    }

    /**
     * True for codes 7 through 11, which are the document, sheet, slide, PDF and text groups of
     * getFileType.
     */
    public static boolean isOfficeType(int type) {
        switch (type) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns false only for 1, 3 and the five codes 7 through 11. Every other code, including 2,
     * 4, 6 and -999, counts as unsupported.
     */
    public static boolean isUnsupportedType(int type) {
        switch (type) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 1:
            case 3:
                return false;
            default:
                return true;
        }
    }
}
