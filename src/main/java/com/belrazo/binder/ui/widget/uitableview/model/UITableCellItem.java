/*
 * Holds the data for one table cell: the inherited title and subtitle plus accessory type, checked
 * and enabled state, left and right image paths, a left image as resource or Bitmap, a numeric id
 * and a free tag. Only setLeftImgPath and setChecked, together with the inherited title and
 * subtitle setters, mark the observable item as changed, and only when the value really differs.
 * The other setters just store their value.
 */
package com.belrazo.binder.ui.widget.uitableview.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

public class UITableCellItem extends UITableItem {
    /**
     * A new cell shows a disclosure accessory and is enabled unless told otherwise; the two titled
     * constructors replace the accessory with whatever is passed, including null.
     */
    private AccessoryType accessory = AccessoryType.DISCLOSURE;
    private boolean checked;
    private boolean enabled = true;
    private String leftImgPath;
    private String rightImgPath;
    private int id;
    private int resImgLeft;
    private Bitmap bitmapForImageLeft;
    private Object tag;

    public UITableCellItem() {

    }

    public void setLeftImgPath(String leftImgPath) {
        // TextUtils.equals treats two nulls as equal, so setting null over null leaves the changed
        // flag alone.
        if (!TextUtils.equals(this.leftImgPath, leftImgPath))
            super.setChanged();
        this.leftImgPath = leftImgPath;
    }

    public UITableCellItem(String title, AccessoryType accessory, Bitmap bitmapLeft) {
        // Goes through setTitle, so a non-null title marks this new item as changed while a null
        // title does not.
        this.setTitle(title);
        this.accessory = accessory;
        this.bitmapForImageLeft = bitmapLeft;
    }

    public UITableCellItem(String title, AccessoryType accessory, int res) {
        this.setTitle(title);
        this.accessory = accessory;
        this.resImgLeft = res;
    }

    public AccessoryType getAccessory() {
        return accessory;
    }

    public void setAccessory(AccessoryType accessory) {
        this.accessory = accessory;
    }

    public Bitmap getBitmapForImageLeft() {
        return bitmapForImageLeft;
    }

    public void setBitmapForImageLeft(Bitmap bitmapForImageLeft) {
        this.bitmapForImageLeft = bitmapForImageLeft;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            super.setChanged();
        }
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLeftImgPath() {
        return this.leftImgPath;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getResImgLeft() {
        return resImgLeft;
    }

    public void setResImgLeft(int resImgLeft) {
        this.resImgLeft = resImgLeft;
    }

    public void setRightImgPath(String path) {
        this.rightImgPath = path;
    }

    public String getRightImgPath() {
        return rightImgPath;
    }

    public Object getTag() {
        return this.tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
