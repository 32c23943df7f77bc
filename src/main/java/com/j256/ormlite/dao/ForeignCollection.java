package com.j256.ormlite.dao;

import java.util.Collection;

/**
 * A collection that also implements the Iterable interface in order to allow for-each.
 * 
 * You are responsible for {@link CloseableIterator#close() closing} iterators returned by this collection.
 * 
 * @param <T>
 *            The class for collection elements.
 */
public interface ForeignCollection<T> extends Collection<T> {

	/**
	 * Return a closeable iterator (which should be closed in a finally) for the collection. That way the underlying
	 * resources in the iterator can be closed.
	 */
	public CloseableIterator<T> iterator();
}
