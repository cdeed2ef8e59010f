package com.belrazo.binder.model.util;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.core.R;

import java.util.Locale;

/**
 * File helpers of the binder model.
 */
public final class CoreFileUtil {

    private CoreFileUtil() {
    }

    /**
     * The icon of a file's type, chosen by its extension; the default icon for other types. Icons
     * come in one size, whatever large asks for.
     */
    public static int getFileTypeIcon(BinderFile file, boolean large) {
        String extension = file.getExtension();
        if (extension == null) {
            return R.drawable.file_type_default;
        }
        switch (extension.toLowerCase(Locale.ROOT)) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
            case "heic":
                return R.drawable.file_type_image;
            case "mp4":
            case "mov":
            case "3gp":
            case "mkv":
            case "webm":
                return R.drawable.file_type_video;
            case "mp3":
            case "m4a":
            case "aac":
            case "wav":
            case "ogg":
            case "amr":
                return R.drawable.file_type_audio;
            case "pdf":
                return R.drawable.file_type_pdf;
            case "doc":
            case "docx":
            case "txt":
            case "rtf":
            case "odt":
                return R.drawable.file_type_doc;
            default:
                return R.drawable.file_type_default;
        }
    }
}
