/*
 * Wraps each value in a timestamped entry and treats it as gone once more than expireMs
 * milliseconds have passed since it was stored or last read. get refreshes the timestamp on every
 * hit, so expiry is sliding, and a stale entry is removed only when someone reads it.
 */
package cn.quanoza.permission;

public class CacheMap<K,V>{
	private static final int DEFAULT_INIT_SIZE = 256;
	private   final long expireMs;
	private LRUMap<K, Entry<V>> valueMap;
	public CacheMap(long expireMs){
		this.expireMs = expireMs;
		this.valueMap = new LRUMap<K, Entry<V>>(DEFAULT_INIT_SIZE);	
	}
	public CacheMap(long expireMs,int initSize){
		this.expireMs = expireMs;
		this.valueMap = new LRUMap<K, Entry<V>>(initSize);
	}
	public V get(K key){
		long accessTime = System.currentTimeMillis() ;
		Entry<V> entry =  valueMap.get(key);
		if(entry == null){ 
			return null;
		}
		// The comparison is strictly greater, so an entry read exactly expireMs after its last
		// touch is still returned and refreshed.
		if(accessTime - entry.getTime() > expireMs){//expired, clear cache
			valueMap.remove(key);
			return null;
		}
		//not expired
		entry.updateTime();
		return entry.getObj();
	}
	public void put(K key,V value){
		valueMap.put(key, new Entry<V>(value));
	}
	public void del(String key){
		valueMap.remove(key);
	}
	public int size(){
		return valueMap.size();
	}
	static class Entry<T>{
		private long time = System.currentTimeMillis();
		private T obj;
		private Entry(T obj){
			this.obj = obj;
		}
		public void updateTime(){
			this.time = System.currentTimeMillis();
		}
		public long getTime() {
			return time;
		}
		public T getObj() {
			return obj;
		}
	}

}
