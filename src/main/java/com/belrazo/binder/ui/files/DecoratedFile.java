/*
 * Wraps a binder file, folder, page or signature entity, or no entity at all, into one row model
 * that a files list can render and sort in the same way. The wrap factories set the source and
 * decide from its concrete type whether it is uploadable. The named factories build header,
 * section, placeholder and sign-folder rows, whose display name is stored directly. Getters branch
 * on the runtime type of the source with instanceof and fall back to fixed defaults for other
 * types or a null source. Section rows also track member files by id, and UI flags and override
 * times are set through plain setters after construction.
 */
package com.belrazo.binder.ui.files;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DecoratedFile<T extends EntityBase> {

    /**
     * Wrapped entity; null for header, section and placeholder rows built from a name alone.
     */
    private T source;

    /**
     * Set by wrap for every file and for pages of the listed types, then combined with isLocal in
     * isFileUploading.
     */
    private boolean uploadable;

    private boolean folder;

    private boolean placeholder;

    private boolean folderHeader;

    private boolean fileHeader;

    private boolean showSignIndicator;

    /**
     * Returned by getUpdatedTime instead of any source time when this row is the sign folder.
     */
    private long lastSignModifiedTime;


    /**
     * -1 means unset; any other value overrides the source's updated time in getUpdatedTime, but
     * not the sign-folder time.
     */
    private long localModifiedDate = -1;

    private boolean viewModeIconVisible;

    /**
     * Member files of a section row keyed by entity id, so adding a second file with the same id
     * replaces the first.
     */
    private Map<String, DecoratedFile> sectionFiles = new HashMap<String, DecoratedFile>();

    private DecoratedFile fileSection;

    private boolean section;

    private int flagColor;

    /**
     * Explicit display name; when it is null or empty, getName derives one from the source
     * instead.
     */
    private String name;

    /**
     * Returns the page's own type, or 1 for any source that is not a page.
     */
    private int getPageType() {
        if (source instanceof BinderPage) {
            return ((BinderPage) source).getType();
        }
        return 1;
    }

    /**
     * Anything that is neither a page nor a file, including a null source, counts as local.
     */
    private boolean isLocal() {
        if (source instanceof BinderPage) {
            boolean isServerPage = ((BinderPage) source).isServerPage();
            return !isServerPage;
        } else if (source instanceof BinderFile) {
            boolean isServerFile = ((BinderFile) source).isServerFile();
            return !isServerFile;
        }
        return true;
    }

    public static DecoratedFile newFileHeader(String header) {
        DecoratedFile file = new DecoratedFile(header);
        file.fileHeader = true;
        file.setFolder(false);
        return file;
    }

    /**
     * Section rows collect files through addFileToSection, and hasFilesInSection reports whether
     * any remain.
     */
    public static DecoratedFile newFileSection(String header) {
        DecoratedFile file = new DecoratedFile(header);
        file.setFolder(false);
        file.section = true;
        return file;
    }

    public static DecoratedFile newFolderHeader(String name) {
        DecoratedFile file = new DecoratedFile(name);
        file.folderHeader = true;
        file.setFolder(true);
        return file;
    }

    /**
     * Placeholder row flagged as a folder but with no source, so source-based getters return their
     * defaults.
     */
    public static DecoratedFile newFolderHolder(String name) {
        DecoratedFile file = new DecoratedFile(name);
        file.setFolder(true);
        file.placeholder = true;
        return file;
    }

    /**
     * The synthetic folder's id is what isSignFolder matches, so getUpdatedTime reports
     * lastSignModifiedTime for this row.
     */
    public static DecoratedFile newSignFolder(String name) {
        DecoratedFile file = new DecoratedFile(name);
        file.setFolder(true);
        BinderFolder folder = new BinderFolder();
        folder.setId("sign_folder");
        file.source = folder;
        return file;
    }

    /**
     * To default date to first day of the month.
     */
    public static long toMinMonthDate(long today) {
        // Uses the default time zone; for example, a time on the 15th at 14:30:20.500 becomes the
        // 1st of that month at 00:00:00.000 local time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(today);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        return cal.getTimeInMillis();
    }

    /**
     * Every wrapped file is marked uploadable but reports uploading only while it is not a server
     * file; a null input yields null rather than a row.
     */
    public static DecoratedFile wrap(BinderFile src) {
        if (src == null) {
            return null;
        }
        DecoratedFile f = new DecoratedFile();
        f.source = src;
        f.uploadable = true;
        return f;
    }

    /**
     * Folders are flagged as folders and are never uploadable.
     */
    public static DecoratedFile wrap(BinderFolder src) {
        if (src == null) {
            return null;
        }
        DecoratedFile f = new DecoratedFile();
        f.setFolder(true);
        f.source = src;
        return f;
    }

    public static DecoratedFile wrap(BinderPage src) {
        if (src == null) {
            return null;
        }
        DecoratedFile f = new DecoratedFile();
        f.source = src;
        // Only pages whose type is one of these five codes become uploadable; every other page
        // type stays false.
        int pageType = f.getPageType();
        if (pageType == 10 || pageType == 40
                || pageType == 50 || pageType == 30
                || pageType == 70) {
            f.uploadable = true;
        }
        return f;
    }

    /**
     * Ignores null rows and rows whose source is not a BinderFile; all others are stored under
     * their source id.
     */
    public void addFileToSection(DecoratedFile f) {
        if (f != null) {
            EntityBase source = f.getSource();
            if (source instanceof BinderFile) {
                sectionFiles.put(source.getId(), f);
            }
        }

    }

    /**
     * Returns the creator's name for files and pages, and an empty string when there is no creator
     * or the source is another type.
     */
    public String getAuthor() {
        UserObject userObject = null;
        if (source instanceof BinderFile) {
            userObject = ((BinderFile) source).getCreator();
            if (userObject != null) {
                return userObject.getName();
            }
        } else if (source instanceof BinderPage) {
            userObject = ((BinderPage) source).getCreator();
            if (userObject != null) {
                return userObject.getName();
            }
        }
        return "";
    }

    /**
     * Files, pages and folders report their own creation time; anything else, including a null
     * source, yields 0.
     */
    public long getCreatedTime() {
        long createdTime = 0;
        if (source instanceof BinderFile) {
            createdTime = ((BinderFile) source).getCreatedTime();
        } else if (source instanceof BinderPage) {
            createdTime = ((BinderPage) source).getCreatedTime();
        } else if (source instanceof BinderFolder) {
            createdTime = ((BinderFolder) source).getCreatedTime();
        }
        return createdTime;
    }

    /**
     * Yields 0 for any source that is not a folder; isEmailFolder compares against this value.
     */
    public int getFolderType() {
        int folderType = 0;
        if (source instanceof BinderFolder) {
            folderType = ((BinderFolder) source).getType();
        }
        return folderType;
    }

    public String getName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        } else {
            return BinderFileUtil.getFileName(source);
        }
    }

    public BinderResource getOriginalResource() {
        if (source instanceof BinderFile) {
            return ((BinderFile) source).getOriginalResource();
        }
        return null;
    }

    /**
     * A file is represented by its first page and a page returns itself; other sources give null.
     */
    public BinderPage getPage() {
        BinderPage page = null;
        if (source instanceof BinderFile) {
            page = ((BinderFile) source).getFirstPage();
        } else if (source instanceof BinderPage) {
            page = (BinderPage) source;
        }
        return page;
    }

    /**
     * Falls back to "UNKNOWN" when the source is neither a page nor a file.
     */
    public String getSortFileType() {
        String fileType = "UNKNOWN";
        if (source instanceof BinderPage) {
            fileType = BinderPageUtil.getSortFileType((BinderPage) source);
        } else if (source instanceof BinderFile) {
            fileType = BinderFileUtil.getSortFileType((BinderFile) source);
        }
        return fileType;
    }

    /**
     * A file uses its first page's thumbnail; the result is null when there is no first page or
     * the source is another type.
     */
    public String getThumbnailPath() {
        String path = null;
        if (source instanceof BinderFile) {
            BinderPage page = ((BinderFile) source).getFirstPage();
            if (page != null) {
                path = page.getThumbnailPath();
            }
        } else if (source instanceof BinderPage) {
            path = ((BinderPage) source).getThumbnailPath();
        }
        return path;
    }

    /**
     * Non-file rows report 100, so they read as complete.
     */
    public float getTotalProgress() {
        if (source instanceof BinderFile) {
            return ((BinderFile) source).getTotalProgress();
        }
        return 100;
    }

    /**
     * Priority order: the sign-folder time, then a set local override, then the folder's or file's
     * own time; pages and other sources give 0.
     */
    public long getUpdatedTime() {
        if (isSignFolder()) {
            return lastSignModifiedTime;
        }

        if (localModifiedDate != -1) {
            return localModifiedDate;
        }

        long updatedTime = 0;
        if (source instanceof BinderFolder) {
            updatedTime = ((BinderFolder) source).getUpdatedTime();
        } else if (source instanceof BinderFile) {
            updatedTime = ((BinderFile) source).getUpdatedTime();
        }
        return updatedTime;
    }

    public boolean isDeleted() {
        boolean isDeleted = false;
        if (source instanceof BinderFile) {
            isDeleted = ((BinderFile) source).isDeleted();
        } else if (source instanceof BinderPage) {
            isDeleted = ((BinderPage) source).isDeleted();
        } else if (source instanceof BinderFolder) {
            isDeleted = ((BinderFolder) source).isDeleted();
        }
        return isDeleted;
    }

    /**
     * Non-file sources are always done. A server file is done unless its server conversion status
     * is one of the two listed codes, and a local file is done only when its local conversion
     * status equals the listed code.
     */
    public boolean isProgressDone() {
        boolean isDone = true;
        if (source instanceof BinderFile) {
            BinderFile f = (BinderFile) source;
            if (f.isServerFile()) {
                int serverConvertStatus = f.getServerConvertStatus();
                return serverConvertStatus != 10 &&
                        serverConvertStatus != 20;
            } else {
                isDone = (f.getConvertStatus() == 30);
            }
        }
        return isDone;
    }

    public void setFlagColor(int flagColor) {
        this.flagColor = flagColor;
    }

    /**
     * True only for a signature file whose sign status equals the listed code.
     */
    public boolean isSignedFile() {
        if (isSignFile()) {
            SignatureFile signatureFile = (SignatureFile) source;
            return signatureFile.getSignStatus() == 30;
        }
        return false;
    }

    /**
     * Mirrors addFileToSection: only BinderFile sources are removed, using the same id key.
     */
    public void removeFileFromSection(DecoratedFile f) {
        if (f != null) {
            EntityBase source = f.getSource();
            if (source instanceof BinderFile) {
                sectionFiles.remove(source.getId());
            }
        }
    }

    public DecoratedFile getFileSection() {
        return fileSection;
    }

    public int getFlagColor() {
        return flagColor;
    }

    public long getLastSignModifiedTime() {
        return lastSignModifiedTime;
    }

    public T getSource() {
        return source;
    }

    public boolean hasFilesInSection() {
        return !sectionFiles.isEmpty();
    }

    public boolean isEmailFolder() {
        return getFolderType() == 10;
    }

    public boolean isFileHeader() {
        return fileHeader;
    }

    public boolean isFileSection() {
        return section;
    }

    /**
     * Indicate that we are uploading this file currently.
     */
    public boolean isFileUploading() {
        // Computed rather than stored: true when wrap marked the row uploadable and isLocal finds
        // the source is not a server page or file.
        return uploadable && isLocal();
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isFolderHeader() {
        return folderHeader;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    /**
     * Uses the source's equals, so what counts as the same depends on the entity class; false when
     * there is no source.
     */
    public boolean isSame(T entity) {
        if (source == null) {
            return false;
        }
        return source.equals(entity);
    }

    public boolean isShowSignIndicator() {
        return showSignIndicator;
    }

    public boolean isSignFile() {
        return source != null && source instanceof SignatureFile;
    }

    public boolean isSignFolder() {
        // Recognises the sign folder only by the id set in newSignFolder, so any entity carrying
        // that id matches.
        return source != null && source.getId() != null && source.getId().equals("sign_folder");
    }

    public boolean isViewModeIconVisible() {
        return viewModeIconVisible;
    }

    public void setFileSection(DecoratedFile fileSection) {
        this.fileSection = fileSection;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public void setLastSignModifiedTime(long lastSignModifiedTime) {
        this.lastSignModifiedTime = lastSignModifiedTime;
    }

    public void setLocalModifiedDate(long localModifiedDate) {
        this.localModifiedDate = localModifiedDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShowSignIndicator(boolean showSignIndicator) {
        this.showSignIndicator = showSignIndicator;
    }

    public void setViewModeIconVisible(boolean viewModeIconVisible) {
        this.viewModeIconVisible = viewModeIconVisible;
    }

    /**
     * Used by the wrap factories, which assign the source themselves.
     */
    private DecoratedFile() {

    }

    /**
     * Used by the row factories; the stored name is what getName returns.
     */
    private DecoratedFile(String name) {
        this.name = name;
    }

}
