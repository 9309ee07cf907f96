// Stand-in for org.thavam.util.concurrent.blockingMap (not served): a hash map whose take waits
// until a value is put under the key, then removes and returns it.
package org.thavam.util.concurrent.blockingMap;

import java.util.HashMap;
import java.util.Map;

public class BlockingHashMap<K, V> {

    private final Map<K, V> map = new HashMap<>();

    public synchronized V put(K key, V value) {
        V previous = map.put(key, value);
        notifyAll();
        return previous;
    }

    public synchronized V take(K key) throws InterruptedException {
        while (!map.containsKey(key)) {
            wait();
        }
        return map.remove(key);
    }
}
