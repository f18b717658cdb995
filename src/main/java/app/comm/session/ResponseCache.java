/*
 * Least-recently-used map from string keys to exception lists, holding ten entries.
 */
package app.comm.session;

import androidx.collection.LruCache;

import java.util.List;

public class ResponseCache {
	public final LruCache<String, List<DataException>> responses = new LruCache<>(10);
	}
