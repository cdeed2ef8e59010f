/*
 * Splits a list into consecutive chunks of a fixed size, with the last chunk holding any
 * remainder.
 */
package com.evrizo.mobile.android;

import java.util.ArrayList;
import java.util.List;

public class ListUtils extends Object {
	
	public static <T> List<List<T>> partition(List<T> list, int chunkSize) {

		if (chunkSize <= 0) {
			throw new IllegalArgumentException("Invalid chunk size: " + chunkSize);
		}
		List<List<T>> chunks = new ArrayList<List<T>>(list.size() / chunkSize);

		// Chunks are subList views of the input: 5 items in chunks of 2 give [0,2), [2,4) and
		// [4,5).
		for (int i = 0; i < list.size(); i += chunkSize) {
			int end = i + chunkSize;
			if (end > list.size()) end = list.size();

			chunks.add(list.subList(i, end));
		}

		return chunks;
	}
}
