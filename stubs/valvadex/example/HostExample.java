// Stand-in for the host, not the valvadex agent nor a Spring AMQP application: for each body it
// publishes, delivers and listens through the plug-in's classes as the agent and Spring would,
// handing each call's original body to OriginMethod. Nothing connects to a broker.
package valvadex.example;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.AbstractMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.BlockingQueueConsumer;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;

public class HostExample {
	static final CachingConnectionFactory factory = new CachingConnectionFactory("localhost");

	/**
	 * Spring's container, reduced to handing a received message to its listener.
	 */
	public static class Container extends AbstractMessageListenerContainer {
		@Override
		public ConnectionFactory getConnectionFactory() {
			return factory;
		}

		void receive(Object data) {
			executeListener(null, data);
		}
	}

	/**
	 * Spring's InternalConsumer, an inner instance of a BlockingQueueConsumer on the factory, as
	 * Spring sets it.
	 */
	public static Consumer internalConsumer() throws Exception {
		BlockingQueueConsumer blockingQueueConsumer = new BlockingQueueConsumer();
		Field connectionFactory = BlockingQueueConsumer.class.getDeclaredField("connectionFactory");
		connectionFactory.setAccessible(true);
		connectionFactory.set(blockingQueueConsumer, factory);
		Constructor<?> internal = Class.forName(BlockingQueueConsumer.class.getName() + "$InternalConsumer")
				.getDeclaredConstructor(BlockingQueueConsumer.class);
		internal.setAccessible(true);
		return (Consumer) internal.newInstance(blockingQueueConsumer);
	}

	/**
	 * Arguments: exchange, routing key, then one or more message bodies.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: HostExample exchange routingKey body...");
			System.exit(2);
		}
		String exchange = args[0];
		String routingKey = args[1];

		Consumer consumer = internalConsumer();
		Container container = new Container();

		for (int i = 3; i <= args.length; i++) {
			// Publish: the original send hands the message on to the broker, here the delivery below.
			Message message = new Message(args[i - 1].getBytes(StandardCharsets.UTF_8), new MessageProperties());
			TraceContext publisher = TxTrace.startTx("[example] publish " + exchange);
			OriginMethod.original.set(() -> null);
			new RabbitTemplate().send(exchange, routingKey, message, null);
			TxTrace.endTx(publisher, null);

			// Deliver: the client reads the headers off the wire into a mutable map.
			Map<String, Object> headers = new HashMap<>(message.getMessageProperties().getHeaders());
			AMQP.BasicProperties properties = new AMQP.BasicProperties() {
				@Override
				public Map<String, Object> getHeaders() {
					return headers;
				}
			};
			consumer.handleDelivery("example", new Envelope(i - 2, false, exchange, routingKey), properties,
					message.getBody());

			// Listen: the container hands the delivered message to the listener.
			MessageProperties received = new MessageProperties();
			received.getHeaders().putAll(headers);
			received.setReceivedExchange(exchange);
			received.setReceivedRoutingKey(routingKey);
			received.setConsumerQueue("example-queue");
			Message delivered = new Message(message.getBody(), received);
			OriginMethod.original.set(() -> {
				System.out.println("listener received: " + new String(delivered.getBody(), StandardCharsets.UTF_8));
				return null;
			});
			container.receive(delivered);
		}
	}
}
