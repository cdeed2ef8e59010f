/*
 * Points at one row of a DataHolder and reads its columns. The row's window index is cached, so
 * each read addresses the right window.
 */
package app.data;

import com.google.android.gms.common.data.DataHolder;

import app.util.Checks;
import app.util.ObjectUtil;

public abstract class DataBufferRef {

	protected int row;
	
	private int windowIndex;
	
	protected final DataHolder holder;
	
	public DataBufferRef(DataHolder holder, int row) {
		this.holder = Checks.checkNotNull(holder);
		setRow(row);
	}

	protected final void setRow(int row) {
		// Row must lie in 0 to count - 1. Subclasses should move rows through this method rather
		// than assigning row directly, or the cached window goes stale.
		Checks.checkState(row >= 0 && row < holder.getCount());
		this.row = row;
		windowIndex = holder.getWindowIndex(this.row);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DataBufferRef) {
			final DataBufferRef other = (DataBufferRef) obj;
			// Equal only for the same holder object, the same row and the same window.
			return ObjectUtil.equal(other.row, row) && ObjectUtil.equal(other.windowIndex, windowIndex) && other.holder == holder;
		} else {
			return false;
		}
	}

	protected String getString(String column) {
		return holder.getString(column, row, windowIndex);
	}

	@Override
	public int hashCode() {
		return ObjectUtil.hash(row, windowIndex, holder);
	}

}
