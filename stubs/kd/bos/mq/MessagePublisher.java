// Stand-in for the platform's message publisher: appends to an in-memory queue and logs.
package kd.bos.mq;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessagePublisher {

    private static final Log LOGGER = LogFactory.getLog(MessagePublisher.class);

    private final String queue;

    private final List<Object> messages;

    MessagePublisher(String queue, List<Object> messages) {
        this.queue = queue;
        this.messages = messages;
    }

    public void publish(Object message) {
        messages.add(message);
        LOGGER.info("Published to {}: {}", queue, message);
    }

    public void close() {
    }
}
