package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.Locale;

/** Names and types of binder files as the screens show them. */
public class BinderFileUtil {

    /** The display name of a file, page or folder; "" for anything else. */
    public static String getFileName(EntityBase entity) {
        String name = null;
        if (entity instanceof BinderFile) {
            name = ((BinderFile) entity).getName();
        } else if (entity instanceof BinderPage) {
            name = BinderPageUtil.getPageName((BinderPage) entity);
        } else if (entity instanceof BinderFolder) {
            name = ((BinderFolder) entity).getName();
        }
        return name != null ? name : "";
    }

    /** The file's extension in upper case, e.g. "PDF"; "" when it has none. */
    public static String getFileType(BinderFile file) {
        String extension = file.getExtension();
        return TextUtils.isEmpty(extension) ? "" : extension.toUpperCase(Locale.ROOT);
    }

    /** The type files are sorted by: the upper-case extension, or "UNKNOWN". */
    public static String getSortFileType(BinderFile file) {
        String type = getFileType(file);
        return TextUtils.isEmpty(type) ? "UNKNOWN" : type;
    }
}
