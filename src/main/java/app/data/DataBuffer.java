/*
 * Indexed, iterable item collection that can be released or closed.
 */
package app.data;

import com.google.android.gms.common.api.Releasable;

import java.io.Closeable;

public interface DataBuffer<T> extends Iterable<T>, Releasable, Closeable {

	T get(int index);
	
	int getCount();
	
}
