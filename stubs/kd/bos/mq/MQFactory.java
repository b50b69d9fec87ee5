// Stand-in for the platform's message queue: an in-memory queue per queue name.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, List<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(queue, getQueue(queue));
    }

    /** The messages published to the queue so far, oldest first. */
    public List<Object> getQueue(String queue) {
        return queues.computeIfAbsent(queue, key -> new ArrayList<>());
    }
}
