/*
 * Checks the traced publish path. Each test starts a publisher transaction on the thread and
 * stores in OriginMethod.original the body the send runs. It then calls RabbitTemplate.send and
 * inspects the context. The first test expects the WTP-TXID header to be written before that body
 * runs, and expects one closed method step and a message step. The second expects a failing body's
 * exception to reach the caller unchanged and to be kept on both the step and the context.
 */
package org.springframework.amqp.rabbit.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MethodStepX;
import valvadex.spring.rabbitmq.TracedTest;

class RabbitTemplateTest extends TracedTest {
	private final Message message = new Message("hello".getBytes(StandardCharsets.UTF_8), new MessageProperties());
	private TraceContext ctx;

	@BeforeEach
	void startTransaction() {
		ctx = TxTrace.startTx("publisher");
	}

	@Test
	void publishOnATracedThreadCarriesTheTxidAndRecordsItsSteps() {
		Object[] sent = new Object[1];
		// The body reads the header only when it runs, so the assertion below proves the txid was
		// put into the message before the send's own body, not after it.
		OriginMethod.original.set(() -> sent[0] = message.getMessageProperties().getHeaders().get("WTP-TXID"));

		new RabbitTemplate().send("orders", "order.created", message, null);

		// The header carries the txid as a String, so the long is converted before comparing.
		assertEquals(String.valueOf(ctx.txid), sent[0]);
		assertEquals(1, ctx.method_count);
		// An empty open stack means the method step pushed for the send was popped again.
		assertTrue(ctx.profile.open.isEmpty());
		assertTrue(desc(ctx, "Spring RabbitTemplate")
				.contains("exchange:   orders\nroutingKey: order.created\nmessage:    hello\n"));
	}

	@Test
	void aFailedSendIsRecordedAndRethrown() {
		AmqpException failure = new AmqpException("broker down");
		OriginMethod.original.set(() -> {
			throw failure;
		});

		assertSame(failure, assertThrows(AmqpException.class,
				() -> new RabbitTemplate().send("orders", "order.created", message, null)));

		// The step keeps only the exception's message text, while the context keeps the Throwable
		// itself.
		assertEquals("broker down", ((MethodStepX) ctx.profile.steps.get(0)).exception);
		assertSame(failure, ctx.error);
	}
}
