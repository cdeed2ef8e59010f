/*
 * Comparable item carrying a double weight; ordering is left to implementers.
 */
package app.metrics;

public interface Scored extends Comparable<Scored> {

	double getWeight();
	
}
