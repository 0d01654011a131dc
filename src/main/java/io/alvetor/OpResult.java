/*
 * Generic contract giving an operation's outcome as one value or a list.
 */
package io.alvetor;

import java.util.List;

public interface OpResult<T> {
	T uniqResult();
	List<T> listResult();
}
