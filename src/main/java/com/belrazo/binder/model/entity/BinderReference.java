package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Files a to-do or transaction refers to.
 */
public class BinderReference extends EntityBase {

    /**
     * Never null; one new BinderFile per id of the "files" property, in stored order.
     */
    public List<EntityBase> getFiles() {
        List<EntityBase> files = new ArrayList<>();
        List<String> fileIds = super.getPropertyStringArrayValue("files");
        if (fileIds != null) {
            for (String fileId : fileIds) {
                BinderFile file = new BinderFile();
                file.setId(fileId);
                file.setObjectId(mObjectId);
                files.add(file);
            }
        }
        return files;
    }

    public boolean isOriginalFileDeleted() {
        return super.getPropertyBoolValue("is_original_file_deleted");
    }
}
