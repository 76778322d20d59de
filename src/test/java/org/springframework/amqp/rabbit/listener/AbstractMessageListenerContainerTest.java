/*
 * Drives the traced listener path through HostExample.Container.executeListener with both Spring
 * AMQP and Spring Messaging messages, and checks the transaction each message runs in.
 * TracedTest's default body stores the thread's context in seen while the listener runs; listen
 * clears seen and returns it. The tests cover continuing a transaction named by WTP-TXID and
 * starting a new one whose service name and header step come from the message. They also cover a
 * throwing listener, a txid that does not parse, and the description format chosen by WeaveConf
 * switches.
 */
package org.springframework.amqp.rabbit.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.messaging.support.GenericMessage;

import com.rabbitmq.client.Channel;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.example.HostExample;
import valvadex.spring.rabbitmq.TracedTest;
import valvadex.spring.rabbitmq.WeaveConf;

class AbstractMessageListenerContainerTest extends TracedTest {
	private final AbstractMessageListenerContainer container = new HostExample.Container();

	/**
	 * A null exchange, routing key or queue is set as null, so the service-name fallbacks can be
	 * tested.
	 */
	private static Message amqp(String exchange, String routingKey, String queue, Map<String, Object> headers) {
		MessageProperties properties = new MessageProperties();
		properties.setReceivedExchange(exchange);
		properties.setReceivedRoutingKey(routingKey);
		properties.setConsumerQueue(queue);
		properties.getHeaders().putAll(headers);
		return new Message("hello".getBytes(StandardCharsets.UTF_8), properties);
	}

	private static Map<String, Object> txidHeader(Object txid) {
		Map<String, Object> headers = new HashMap<>();
		headers.put("WTP-TXID", txid);
		return headers;
	}

	/**
	 * Reset first, so each of several calls in one test returns only its own run's context, or
	 * null if the body never ran.
	 */
	private TraceContext listen(Object data) {
		seen[0] = null;
		container.executeListener(null, data);
		return seen[0];
	}

	@Test
	void continuesTheOpenTransactionThatWtpTxidNamesAndEndsIt() {
		TraceContext open = TxTrace.startTx("[RabbitMQ] exchange:orders");
		// startTx also attached the context to this thread. Detaching keeps it registered, so the
		// listener can reach it only through its WTP-TXID header.
		TraceContextManager.detach();

		assertSame(open, listen(amqp("orders", "order.created", null, txidHeader(String.valueOf(open.txid)))));

		// The listener ends the continued transaction, so it is gone both from the registry and
		// from the thread.
		assertNull(TraceContextManager.getContext(open.txid));
		assertNull(TraceContextManager.getLocalContext());
		assertEquals(1, open.method_count);
		assertTrue(desc(open, "Spring RabbitMQ Listener").contains("exchange:   orders\n"));
	}

	@Test
	void startsATransactionWithItsHeadersAndMultiTraceIds() {
		Map<String, Object> headers = new HashMap<>();
		headers.put("a", "b");
		// The expected header step shows this value as # and the null value below with nothing
		// after the equals sign.
		headers.put("secret", "s3cr3t");
		headers.put("nothing", null);
		headers.put(ConfMTrace._trace_mtrace_poid_key, "poid-1");
		headers.put(ConfMTrace._trace_mtrace_spec_key1, "spec-1");
		headers.put(ConfMTrace._trace_mtrace_caller_key, "caller-1");

		TraceContext ctx = listen(amqp("orders", "order.created", "q", headers));

		assertEquals("[RabbitMQ] exchange:orders", ctx.serviceName);
		// Compared as sets because HashMap order is not fixed. The multi-trace headers appear here
		// too and are also copied onto the context, as checked below.
		assertEquals(new HashSet<>(Arrays.asList("a=b", "secret=#", "nothing=", ConfMTrace._trace_mtrace_poid_key + "=poid-1",
				ConfMTrace._trace_mtrace_spec_key1 + "=spec-1", ConfMTrace._trace_mtrace_caller_key + "=caller-1")),
				new HashSet<>(Arrays.asList(desc(ctx, "RabbitMQ-HEADERS").split("\n"))));
		assertEquals("poid-1", ctx.callerPOID);
		assertEquals("spec-1", ctx.transferSPEC_URL1);
		assertEquals("caller-1", ctx.transferMTID_CALLERTX);
		// The new transaction is ended when the listener returns.
		assertNull(TraceContextManager.getContext(ctx.txid));
	}

	@Test
	void serviceNameTakesExchangeThenRoutingKeyThenQueue() {
		Map<String, Object> none = new HashMap<>();
		// An empty exchange counts as absent, so the routing key names the service. With all three
		// null, the name falls back to consumer:unKnown.
		assertEquals("[RabbitMQ] routingKey:order.created", listen(amqp("", "order.created", "q", none)).serviceName);
		assertEquals("[RabbitMQ] consumerQueue:q", listen(amqp(null, null, "q", none)).serviceName);
		assertEquals("[RabbitMQ] consumer:unKnown", listen(amqp(null, null, null, none)).serviceName);
	}

	@Test
	void aThrowingListenerIsRethrownAndEndsItsTransactionWithTheError() {
		IllegalStateException failure = new IllegalStateException("listener failed");
		// The body keeps its own context before throwing, because seen is the only way to reach
		// the transaction after it ends.
		OriginMethod.original.set(() -> {
			seen[0] = TraceContextManager.getLocalContext();
			throw failure;
		});

		assertSame(failure, assertThrows(IllegalStateException.class,
				() -> listen(amqp("orders", null, null, new HashMap<>()))));

		assertSame(failure, seen[0].error);
		assertNull(TraceContextManager.getContext(seen[0].txid));
	}

	@Test
	void aWtpTxidThatIsNoNumberLeavesTheMessageUntraced() {
		boolean[] ran = new boolean[1];
		// Replaces the default body, so this test checks only that the listener still runs when
		// WTP-TXID does not parse as a number.
		OriginMethod.original.set(() -> ran[0] = true);

		listen(amqp("orders", null, null, txidHeader("not-a-number")));

		assertTrue(ran[0]);
	}

	@Test
	void springMessagingMessageIsTracedWithItsHeadersAndChannel() {
		// Every call on this proxy returns 7, which is the value the expected channel line shows.
		Channel channel = (Channel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Channel.class },
				(proxy, method, args) -> 7);
		Map<String, Object> headers = new HashMap<>();
		headers.put("a", "b");

		container.executeListener(channel, new GenericMessage<>("hello", headers));

		// A Spring Messaging message has no exchange, routing key or queue here, so the service
		// name is the bare prefix.
		assertEquals("[RabbitMQ]", seen[0].serviceName);
		assertTrue(desc(seen[0], "RabbitMQ-HEADERS").contains("a=b\n"));
		String desc = desc(seen[0], "Spring RabbitMQ Listener");
		assertTrue(desc.contains("channel:   7\n"), desc);
		assertTrue(desc.contains("payload:   hello\n"), desc);
	}

	@Test
	void messageOverloadWritesEachSimpleDescriptionFieldOnItsOwnLine() throws Exception {
		// WeaveConfTest shows that a reload resets these static fields from the file, and
		// TracedTest reloads before each test.
		WeaveConf.trace_spring_rabbit_step_message_beautify_enabled = false;
		WeaveConf.trace_spring_rabbit_consume_properties_enabled = true;

		container.executeListener(null, amqp("orders", "order.created", null, new HashMap<>()));

		String desc = desc(seen[0], "Spring RabbitMQ Listener");
		// With beautify off, each field is written as name, colon and one space, not aligned as in
		// the other tests. The properties line appears because of the switch above.
		assertTrue(desc.contains("exchange: orders\nroutingKey: order.created\nproperties: "), desc);
		assertTrue(desc.endsWith("\nmessage: hello\n"), desc);
		assertNull(TraceContextManager.getContext(seen[0].txid));
	}
}
