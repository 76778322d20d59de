package org.springframework.amqp.rabbit.core;

import java.nio.charset.StandardCharsets;

import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.lang.Nullable;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.spring.rabbitmq.WeaveConf;
import valvadex.util.HashUtil;

/**
 * The annotation marks this class for weaving: OriginMethod.call() in send runs the wrapped send,
 * while the code around it records trace data for the current transaction.
 */
@Weaving
public class RabbitTemplate {
	/**
	 * This is a shared logging budget: each caught Throwable decrements it and logs only while it
	 * stays above zero, so starting from 10 at most nine errors are printed.
	 */
	static int errorCount = 10;

	public void send(String exchange, String routingKey, final Message message,
			@Nullable CorrelationData correlationData) throws AmqpException {
		TraceContext ctx = null;
		MethodStepX methodStep = null;
		Throwable th = null;

		try {
			// With no local trace context, nothing is injected or recorded and only the wrapped
			// send runs.
			ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				// The header goes in before OriginMethod.call() so the outgoing message carries
				// the txid, and the method step is pushed before the message step is added beneath
				// it.
				injectTraceHeaders(ctx, message);
				methodStep = createStepMethod(ctx);
				addStepMessage(ctx, exchange, routingKey, message);
			}
		} catch (Throwable t) {
			// Failures while preparing trace data are swallowed here so they never stop the send
			// itself.
			errorCount--;
			if (errorCount > 0) {
				Logger.println("spring-rabbitmq", t);
			}
		}

		try {
			OriginMethod.call();
		} catch (AmqpException e) {
			// Only AmqpException is recorded; any other exception from the call leaves th null and
			// skips handleMethodErrorStack.
			th = e;
			if (methodStep != null) {
				methodStep.exception = e.getMessage();
			}
			throw e;
		} finally {
			// Any error in this bookkeeping is discarded so it cannot replace the AmqpException
			// being rethrown or disturb a normal return.
			try {
				if (ctx != null) {
					if (methodStep != null) {
						// Elapsed time is context time now minus the step's start, e.g. start 120
						// and now 150 give 30, which is also added to the context's method totals.
						methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;
						ctx.method_count++;
						ctx.method_time += methodStep.elapsed;
						// This pops the step that createStepMethod pushed onto the profile.
						ctx.profile.pop(methodStep);
					}
					if (th != null) {
						ctx.handleMethodErrorStack(th);
					}
				}
			} catch (Throwable e) {
			}
		}
	}
	
	private void injectTraceHeaders(TraceContext ctx, Message message) {
		try {
			if (ctx == null)
				return;

			if (message != null && message.getMessageProperties() != null) {
				// The txid is sent as a decimal string under the header WTP-TXID, and put replaces
				// any value already there.
				message.getMessageProperties().getHeaders().put("WTP-TXID", String.valueOf(ctx.txid));
			}
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0) {
				Logger.println("spring-rabbitmq", t);
			}
		}
	}

	private void addStepMessage(TraceContext ctx, String exchange, String routingKey, Message message) {
		try {
			if (ctx == null)
				return;

			// The message step is recorded only when this setting is on; otherwise only the method
			// step is kept.
			if (WeaveConf.trace_spring_rabbit_step_message_enabled == true) {

				int start_time = ctx.getElapsedTime();
				// The fixed text is hashed and registered under that hash on every call, and the
				// step stores only the hash.
				int hash = HashUtil.hash("Spring RabbitTemplate");
				DataTextAgent.MESSAGE.add(hash, "Spring RabbitTemplate");



				MessageStep step = new MessageStep();
				step.hash = hash;
				step.start_time = start_time;
				// The description is null when building it throws.
				step.desc = buildMessageStepDescription(exchange, routingKey, message);

				ctx.profile.add(step);
			}
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0) {
				Logger.println("spring-rabbitmq", t);
			}
		}
	}

	private String buildMessageStepDescription(String exchange, String routingKey, Message message) {
		try {
			// Both builders emit the same fields in the same order and differ only in label
			// spacing.
			if (WeaveConf.trace_spring_rabbit_step_message_beautify_enabled == true) {
				return buildBeautifiedDescription(exchange, routingKey, message);
			} else {
				return buildSimpleDescription(exchange, routingKey, message);
			}
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0) {
				Logger.println("spring-rabbitmq", t);
			}
			return null;
		}
	}

	/**
	 * Each label is padded to twelve characters so the values line up in one column.
	 */
	static String bExc = "exchange:   ";
	static String bRou = "routingKey: ";
	static String bPro = "properties: ";
	static String bMes = "message:    ";
	private String buildBeautifiedDescription(String exchange, String routingKey, Message message) {

		StringBuilder vb = new StringBuilder();

		if (exchange != null) {
			vb.append(bExc).append(exchange).append("\n");
		}

		if (routingKey != null) {
			vb.append(bRou).append(routingKey).append("\n");
		}

		if (message != null) {
			if (WeaveConf.trace_spring_rabbit_publish_properties_enabled == true) {
				if (message.getMessageProperties() != null) {
					vb.append(bPro).append(message.getMessageProperties()).append("\n");
				}
			}
			if (WeaveConf.trace_spring_rabbit_publish_body_enabled == true) {
				if (message.getBody() != null) {
					// The body bytes are decoded as UTF-8, so bytes that are not valid UTF-8
					// appear as replacement characters.
					vb.append(bMes).append(new String(message.getBody(), StandardCharsets.UTF_8)).append("\n");
				}
			}
		}

		return vb.toString();
	}

	private String buildSimpleDescription(String exchange, String routingKey, Message message) {
		StringBuilder vb = new StringBuilder();

		if (exchange != null) {
			vb.append("exchange: ").append(exchange).append("\n");
		}

		if (routingKey != null) {
			vb.append("routingKey: ").append(routingKey).append("\n");
		}

		if (message != null) {
			if (WeaveConf.trace_spring_rabbit_publish_properties_enabled == true) {
				if (message.getMessageProperties() != null) {
					vb.append("properties: ").append(message.getMessageProperties()).append("\n");
				}
			}
			if (WeaveConf.trace_spring_rabbit_publish_body_enabled == true) {
				if (message.getBody() != null) {
					vb.append("message: ").append(new String(message.getBody(), StandardCharsets.UTF_8)).append("\n");
				}
			}
		}

		return vb.toString();
	}

	private MethodStepX createStepMethod(final TraceContext ctx) {
		try {
			// The JVM descriptor names this exact overload, and getClass() gives the runtime
			// class, so a subclass's name appears here.
			final String methodName = getClass().getName()
					+ ".send(Ljava/lang/String;Ljava/lang/String;Lorg/springframework/amqp/core/Message;Lorg/springframework/amqp/rabbit/connection/CorrelationData;)V";
			final int hash = HashUtil.hash(methodName);
			DataTextAgent.METHOD.add(hash, methodName);

			final MethodStepX methodStep = new MethodStepX();
			methodStep.start_time = ctx.getElapsedTime();
			methodStep.hash = hash;
			ctx.profile.push(methodStep);
			return methodStep;
		} catch (Throwable t) {
			errorCount--;
			if (errorCount > 0) {
				Logger.println("spring-rabbitmq", t);
			}
			// A null result leaves methodStep null in send, which then skips the timing and pop.
			return null;
		}
	}

	// 레이블 길이를 맞추고 하나의 변수로 합치기
	private static String createPaddedLabel(String label, int maxLength, int minSpaces) {
		StringBuilder sb = new StringBuilder();
		sb.append(label).append(":");

		// For example, label "exchange" (8 characters), maxLength 10 and minSpaces 1 give
		// "exchange:" followed by 3 spaces; a negative count adds none.
		int totalSpaces = maxLength - label.length() + minSpaces;
		for (int i = 0; i < totalSpaces; i++) {
			sb.append(" ");
		}

		return sb.toString();
	}
}
