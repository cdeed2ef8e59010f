package com.belrazo.binder.ui.widget.uitableview.model;

/** Where a cell sits in a group of a table: its row and how many rows the group has. */
public class IndexPath {

    private final int row;
    private final int rowsCount;

    public IndexPath(int row, int rowsCount) {
        this.row = row;
        this.rowsCount = rowsCount;
    }

    public int getRowsCount() {
        return rowsCount;
    }

    public boolean isFirstCellOfGroup() {
        return row == 0;
    }

    public boolean isLastCell() {
        return row == rowsCount - 1;
    }
}
