/*
 * Base DataBuffer over a DataHolder, iterated by index; a null holder acts as empty, and release
 * then does nothing.
 */
package app.data;

import com.google.android.gms.common.data.DataHolder;

import java.util.Iterator;

public abstract class DataHolderBuffer<T> implements DataBuffer<T> {

	protected final DataHolder holder;
	
	protected DataHolderBuffer(DataHolder holder) {
		this.holder = holder;
	}
	
	/**
	 * Closing and releasing are the same action.
	 */
	@Override
	public final void close() {
		release();
	}
	
	@Override
	public int getCount() {
		return holder == null ? 0 : holder.getCount();
	}
	
	@Override
	public Iterator<T> iterator() {
		return new DataBufferIterator<T>(this);
	}
	
	@Override
	public void release() {
		if (holder != null) {
			holder.close();
		}
	}
	
}
