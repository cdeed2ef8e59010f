/*
 * Walks a DataBuffer by index from 0 to getCount() - 1, reading the count afresh on every hasNext,
 * so a changed count changes where iteration stops.
 */
package app.data;

import java.util.Iterator;
import java.util.NoSuchElementException;

import app.util.Checks;

public class DataBufferIterator<T> implements Iterator<T> {

	protected final DataBuffer<T> buffer;
	
	protected int position;
	
	public DataBufferIterator(DataBuffer<T> buffer) {
		this.buffer = Checks.checkNotNull(buffer);
		// Starts before the first item so the first next returns index 0.
		this.position = -1;
	}
	
	@Override
	public final boolean hasNext() {
		return position < buffer.getCount() - 1;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException("Cannot advance the iterator beyond " + (position));
		}
		return buffer.get(++position);
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException("Cannot remove elements from a DataBufferIterator");
	}
	
}
