/*
 * Pair of integer getters for an offset and a size.
 */
package app.metrics;

public interface Dimensions {

	int getOffset();
	
	int getSize();
	
}
