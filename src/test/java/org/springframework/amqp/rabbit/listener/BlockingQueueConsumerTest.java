/*
 * Tests the delivery path. A Spring InternalConsumer built by HostExample receives handleDelivery
 * with properties whose headers map the test keeps, and each test checks the transaction the
 * delivery opens or joins. The first test follows one message from delivery to listener: it
 * expects the delivery to write WTP-TXID into the shared headers and to leave the transaction
 * registered but detached, for the container to continue and end. The others cover a WTP-TXID
 * already present as the client's LongString, and one that is not a number.
 */
package org.springframework.amqp.rabbit.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.impl.LongStringHelper;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.example.HostExample;
import valvadex.spring.rabbitmq.TracedTest;

class BlockingQueueConsumerTest extends TracedTest {
	private final Envelope envelope = new Envelope(1L, false, "orders", "order.created");
	private final byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
	/**
	 * Shared with delivered(), so values the delivery writes back, such as WTP-TXID, can be read
	 * here after handleDelivery returns.
	 */
	private final Map<String, Object> headers = new HashMap<>();

	/**
	 * Delivered properties with the mutable headers that the client reads off the wire.
	 */
	private AMQP.BasicProperties delivered() {
		return new AMQP.BasicProperties() {
			@Override
			public Map<String, Object> getHeaders() {
				return headers;
			}
		};
	}

	@Test
	void aDeliveryStartsTheTransactionThatItsListenerContinuesAndEnds() throws Exception {
		headers.put("secret", "s3cr3t");
		headers.put("nothing", null);
		headers.put(ConfMTrace._trace_mtrace_poid_key, "poid-1");

		HostExample.internalConsumer().handleDelivery("tag", envelope, delivered(), body);

		TraceContext ctx = seen[0];
		assertEquals("[RabbitMQ] exchange:orders", ctx.serviceName);
		// The delivery writes its own txid into the headers as a String, and the listener later
		// reads it to find this transaction.
		assertEquals(String.valueOf(ctx.txid), headers.get("WTP-TXID"));
		String headerStep = desc(ctx, "RabbitMQ-HEADERS");
		assertTrue(headerStep.contains("secret=#\n") && headerStep.contains("nothing=\n"), headerStep);
		assertEquals("poid-1", ctx.callerPOID);
		// localhost is the host that HostExample's connection factory was built with.
		assertEquals("localhost", ctx.remoteAddr);
		assertEquals(1, ctx.method_count);
		assertTrue(ctx.profile.open.isEmpty());
		assertTrue(desc(ctx, "Spring RabbitMQ Delivery").contains("exchange:   orders\nroutingKey: order.created\n"));
		// The delivery detaches the context without ending it, so the container below can continue
		// it by txid.
		assertNull(TraceContextManager.getLocalContext());

		MessageProperties properties = new MessageProperties();
		// The listener's message carries the headers as the delivery left them, including the
		// WTP-TXID written above.
		properties.getHeaders().putAll(headers);
		properties.setReceivedExchange("orders");
		new HostExample.Container().executeListener(null, (Object) new Message(body, properties));

		assertSame(ctx, seen[0]);
		// The listener's method step joins the same profile, making two, and the transaction ends
		// with the listener.
		assertEquals(2, ctx.method_count);
		assertNull(TraceContextManager.getContext(ctx.txid));
	}

	@Test
	void aDeliveryContinuesTheTransactionThatItsWtpTxidNamesAsTheClientReadsIt() throws Exception {
		TraceContext caller = TxTrace.startTx("caller");
		TraceContextManager.detach();
		// The client hands header strings over as LongString, not String, so the txid is given in
		// that form to check that it is still parsed.
		headers.put("WTP-TXID", LongStringHelper.asLongString(String.valueOf(caller.txid)));

		HostExample.internalConsumer().handleDelivery("tag", envelope, delivered(), body);

		// The delivery only joins the caller's transaction, so the test ends it itself.
		TxTrace.endTx(caller, null);
		assertSame(caller, seen[0]);
		assertEquals(1, caller.method_count);
	}

	@Test
	void aWtpTxidThatIsNoNumberLeavesTheDeliveryUntraced() throws Exception {
		headers.put("WTP-TXID", "not-a-number");
		boolean[] ran = new boolean[1];
		OriginMethod.original.set(() -> ran[0] = true);

		HostExample.internalConsumer().handleDelivery("tag", envelope, delivered(), body);

		assertTrue(ran[0]);
		// The unparseable header is left as it was, and no new txid is written over it.
		assertEquals("not-a-number", headers.get("WTP-TXID"));
	}
}
