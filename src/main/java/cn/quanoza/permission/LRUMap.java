/*
 * A LinkedHashMap in access order, so reads also refresh an entry. Once size exceeds maxSize, the
 * least recently used entry is dropped.
 */
package cn.quanoza.permission;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按访问顺序排列的Map,超过创建时指定的大小后删除最久未访问的条目
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final int maxSize;

	public LRUMap(int maxSize) {
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
