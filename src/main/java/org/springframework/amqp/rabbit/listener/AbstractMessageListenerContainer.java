/*
 * Wraps the Spring AMQP listener container's listener dispatch with transaction tracing for
 * RabbitMQ consumers. Each executeListener overload reads the incoming message's headers. It then
 * resumes the trace context named by a WTP-TXID header or starts a new transaction, and records
 * header, multi-trace and message-summary steps. A method step is pushed before the OriginMethod
 * call; a finally block pops it and ends the transaction. The description builders turn the
 * publisher connection, channel, exchange, routing key, queue, properties and body into text,
 * using a beautified or a simple layout chosen by WeaveConf flags. Tracing failures are caught and
 * counted in the shared errorCount, so setup problems do not stop the listener call from being
 * made.
 */
package org.springframework.amqp.rabbit.listener;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.messaging.MessageHeaders;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.spring.rabbitmq.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * The abstract getConnectionFactory lets the description builders read the connection factory of
 * the concrete container.
 */
@Weaving
public abstract class AbstractMessageListenerContainer {

    /**
     * Shared budget for logged tracing failures. Each caught Throwable decrements it, and logging
     * happens only while the result stays above zero, so starting from 10 the first nine failures
     * are logged and later ones are only counted.
     */
    static int errorCount = 10;

    /**
     * Supplies the factory whose publisher factory gives the user, host, port and virtual host
     * shown in descriptions; each builder checks it for null before use.
     */
    public abstract ConnectionFactory getConnectionFactory();

    /**
     * Object-typed overload: data may be a Spring AMQP Message or a Spring messaging Message. Any
     * other type gets no context lookup, the default "[RabbitMQ]" service name and a null
     * description.
     */
    protected void executeListener(com.rabbitmq.client.Channel channel, Object data) {

        // These are declared outside the tracing try so the finally block can close whatever was
        // set up, even when setup stopped partway.
        TraceContext ctx = null;
        MethodStepX methodStep = null;
        Throwable th = null;
        try {
            String serviceName = "[RabbitMQ]";
            String desc = null;
            MessageHeaders messageHeaders = null;
            // Starts as an empty map so the header and multi-trace steps still have a map to read
            // when neither message branch matches.
            Map<String, Object> weaveHeaders = new HashMap<>();

            // With tracing disabled ctx stays null, so OriginMethod is still called and the
            // finally block does nothing.
            if (WeaveConf.trace_spring_rabbit_enabled) {

                if (data instanceof org.springframework.amqp.core.Message) {
                    org.springframework.amqp.core.Message message = (org.springframework.amqp.core.Message) data;
                    org.springframework.amqp.core.MessageProperties messageProperties = message.getMessageProperties();
                    if (messageProperties != null) {
                        // This is the header map the properties return, used directly rather than
                        // copied.
                        weaveHeaders = messageProperties.getHeaders();
                        Object ob = weaveHeaders.get("WTP-TXID");
                        if (ob != null) {
                            String txidStr = (String) ob;
                            // The header must be a String holding a decimal long. A non-String
                            // value or text such as "abc" throws here; the outer catch counts it
                            // and ctx stays null, so a new transaction is not started for this
                            // message either.
                            long txid = Long.valueOf(txidStr);
                            // A context stored under this txid is reused; a null result falls
                            // through to starting a new transaction below.
                            ctx = TraceContextManager.getContext(txid);
                        }
                        // The service name and description are computed only when properties
                        // exist; otherwise the default name and a null description remain.
                        serviceName = buildAmqpServiceName(messageProperties);
                        desc = buildAmqpDescription(channel, messageProperties, message);
                    }

                } else if (data instanceof org.springframework.messaging.Message) {
                    org.springframework.messaging.Message<?> message = (org.springframework.messaging.Message<?>) data;
                    messageHeaders = message.getHeaders();
                    // Copying the Spring headers gives a plain HashMap for the header and
                    // multi-trace steps to read.
                    weaveHeaders = new HashMap(messageHeaders);
                    Object ob = weaveHeaders.get("WTP-TXID");
                    if (ob != null) {
                        String txidStr = (String) ob;
                        long txid = Long.valueOf(txidStr);
                        ctx = TraceContextManager.getContext(txid);
                    }
                    desc = buildSpringMessageDescription(channel, messageHeaders, message);
                }

                // A resumed context is only attached to the current thread. In this overload the
                // header and multi-trace steps are recorded only for a newly started transaction.
                if (ctx != null) {
                    TraceContextManager.attach(ctx);
                } else {
                    ctx = TxTrace.startTx(serviceName);
                    addMessageStepHeaders(ctx, weaveHeaders); // 헤더 남기기
                    processMultiTraceContext(ctx, weaveHeaders);
                }

                // Checked again because the else branch assigns ctx from startTx; without a
                // context no method step is pushed and no message step is added.
                if (ctx != null) {
                    methodStep = createStepMethod(ctx); // RabbitStep의 executeListener 메서드를 수집한다.


                    addStepMessage(ctx, channel, serviceName, desc); // 받은 메시지 요약 표시
                }
            }

        } catch (Throwable t) {
            // Any setup failure lands here and the listener call still runs. A transaction started
            // before the failure is still ended in the finally block.
            errorCount--;
            if (errorCount > 0) {
                Logger.println("spring-rabbitmq", t);
            }
        }

        // A failure in the tracing block leaves methodStep null, so the finally block skips the
        // pop.
        try {
            // Any Throwable from the call is kept in th for endTx and its message is copied to the
            // method step. It is then rethrown unchanged.
            OriginMethod.call();
        } catch (Throwable t) {
            th = t;
            if (methodStep != null) {
                methodStep.exception = t.getMessage();
            }
            throw t;
        } finally {
            //RABBITMQ-STEP
            try {
                // Failures while closing the trace are swallowed by the surrounding catch, so they
                // cannot replace the listener's own result or exception.
                if (ctx != null) {
                    if (methodStep != null) {
                        // Example: a start_time of 120 and a current elapsed time of 170 give 50,
                        // which is added to method_time before the step is popped, keeping the
                        // push in createStepMethod paired with this pop.
                        methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;
                        ctx.method_count++;
                        ctx.method_time += methodStep.elapsed;
                        ctx.profile.pop(methodStep);
                    }
                    // th is null on success, so endTx receives an exception only when the call
                    // failed.
                    TxTrace.endTx(ctx, th);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Message-typed overload with the same tracing as the Object overload, with two differences:
     * header and multi-trace steps are recorded for resumed contexts too, and the call goes
     * through OriginMethod.callException, which lets checked exceptions propagate.
     */
    protected void executeListener(com.rabbitmq.client.Channel channel, Message messageIn) throws Exception {

        TraceContext ctx = null;
        MethodStepX methodStep = null;
        Throwable th = null;
        try {
            String serviceName = "[RabbitMQ]";
            String desc = null;
            MessageHeaders messageHeaders = null;
            Map<String, Object> weaveHeaders = new HashMap<>();

            if (WeaveConf.trace_spring_rabbit_enabled) {

                // messageIn is declared as a Message, so this test fails only for null, which
                // leaves the defaults in place.
                if (messageIn instanceof Message) {
                    Message message = messageIn;
                    MessageProperties messageProperties = message.getMessageProperties();
                    if (messageProperties != null) {
                        weaveHeaders = messageProperties.getHeaders();
                        Object ob = weaveHeaders.get("WTP-TXID");
                        if (ob != null) {
                            String txidStr = (String) ob;
                            long txid = Long.valueOf(txidStr);
                            ctx = TraceContextManager.getContext(txid);
                        }
                        serviceName = buildAmqpServiceName(messageProperties);
                        desc = buildAmqpDescription(channel, messageProperties, message);
                    }

                } else if (messageIn instanceof org.springframework.messaging.Message) {
                    org.springframework.messaging.Message<?> message = (org.springframework.messaging.Message) messageIn;
                    messageHeaders = message.getHeaders();
                    weaveHeaders = new HashMap<>(messageHeaders);
                    Object ob = weaveHeaders.get("WTP-TXID");
                    if (ob != null) {
                        String txidStr = (String) ob;
                        long txid = Long.valueOf(txidStr);
                        ctx = TraceContextManager.getContext(txid);
                    }
                    desc = buildSpringMessageDescription(channel, messageHeaders, message);
                }

                if (ctx != null) {
                    TraceContextManager.attach(ctx);
                } else {
                    ctx = TxTrace.startTx(serviceName);
                }

                // Unlike the Object overload, headers and multi-trace values are recorded whenever
                // a context exists, whether resumed or newly started.
                if (ctx != null) {
                    addMessageStepHeaders(ctx, weaveHeaders); // 헤더 남기기
                    processMultiTraceContext(ctx, weaveHeaders);

                    methodStep = createStepMethod(ctx); // RabbitStep의 executeListener 메서드를 수집한다.

                    addStepMessage(ctx, channel, serviceName, desc); // 받은 메시지 요약 표시
                }
            }

        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println("spring-rabbitmq", t);
            }
        }

        try {
            // Only Exception is caught here. An Error passes through without setting th or the
            // step's exception, and the finally block then ends the transaction with th still
            // null.
            OriginMethod.callException();
        } catch (Exception e) {
            th = e;
            if (methodStep != null) {
                methodStep.exception = e.getMessage();
            }
            throw e;
        } finally {
            //RABBITMQ-STEP
            try {
                if (ctx != null) {
                    if (methodStep != null) {
                        // Same bookkeeping as the other overload: elapsed is the current elapsed
                        // time minus the step's start, added to method_time before the pop.
                        methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;
                        ctx.method_count++;
                        ctx.method_time += methodStep.elapsed;
                        ctx.profile.pop(methodStep);
                    }
                    TxTrace.endTx(ctx, th);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Builds the transaction name from the first non-empty value among exchange, routing key and
     * consumer queue. Exchange "orders" gives "[RabbitMQ] exchange:orders"; with none of them set
     * the result is "[RabbitMQ] consumer:unKnown".
     */
    private String buildAmqpServiceName(org.springframework.amqp.core.MessageProperties messageProperties) {
        try {
            String receivedExchange = messageProperties.getReceivedExchange();
            String receivedRoutingKey = messageProperties.getReceivedRoutingKey();
            String consumerQueue = messageProperties.getConsumerQueue();
            StringBuilder title = new StringBuilder();
            title.append("[RabbitMQ]");
            if (receivedExchange != null && receivedExchange.length() > 0) {
                title.append(" exchange:").append(receivedExchange);
            } else if (receivedRoutingKey != null && receivedRoutingKey.length() > 0) {
                // A routing key longer than 80 characters is cut to its first 21 with no marker,
                // so a 100-character key contributes 21 characters to the name.
                if (receivedRoutingKey.length() > 80) {
                    String shortRoutingKey = receivedRoutingKey.substring(0, 21);
                    title.append(" routingKey:").append(shortRoutingKey);
                } else {
                    title.append(" routingKey:").append(receivedRoutingKey);
                }
            } else if (consumerQueue != null && consumerQueue.length() > 0) {
                title.append(" consumerQueue:").append(consumerQueue);
            } else {
                title.append(" consumer:").append("unKnown");
            }
            return title.toString();
        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println("spring-rabbitmq", t);
            }
        }
        // Reached only after a caught failure, in which case the transaction is started with a
        // null name.
        return null;

    }

    /**
     * Returns null when message steps are disabled, which makes addStepMessage add nothing;
     * otherwise the beautify flag picks the layout.
     */
    private String buildAmqpDescription(com.rabbitmq.client.Channel channel,
                                        MessageProperties messageProperties, org.springframework.amqp.core.Message message) {
        try {
            if (!WeaveConf.trace_spring_rabbit_step_message_enabled) {
                return null;
            }
            if (WeaveConf.trace_spring_rabbit_step_message_beautify_enabled) {
                return buildBeautifiedAmqpDescription(channel, messageProperties, message);
            }
            return buildSimpleAmqpDescription(channel, messageProperties, message);

        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println("spring-rabbitmq", t);
            }
        }
        // If the chosen builder throws, the simple layout is tried once more outside the try; a
        // failure there propagates to executeListener's outer catch.
        return buildSimpleAmqpDescription(channel, messageProperties, message);
    }


    // Labels padded to align the values of the beautified AMQP description
    static String bPub1 = "publisher:  ";
    /**
     * Every label is 12 characters wide, the width of "routingKey: ", so values start in the same
     * column on each line.
     */
    static String bCha1 = "channel:    ";
    static String bExc1 = "exchange:   ";
    static String bRou1 = "routingKey: ";
    static String bQue1 = "queue:      ";
    static String bPro1 = "properties: ";
    static String bmes1 = "message:    ";

    /**
     * Emits one labelled line for each field that is present. Unlike the simple layout, exchange,
     * routing key and queue all appear when they are set.
     */
    private String buildBeautifiedAmqpDescription(com.rabbitmq.client.Channel channel,
                                                  MessageProperties messageProperties, org.springframework.amqp.core.Message message) {
        String receivedExchange = messageProperties.getReceivedExchange();
        String receivedRoutingKey = messageProperties.getReceivedRoutingKey();
        String consumerQueue = messageProperties.getConsumerQueue();
        ConnectionFactory connectionFactory = getConnectionFactory();

        StringBuilder vb = new StringBuilder();
        if (connectionFactory != null) {
            ConnectionFactory publisherConnectionFactory = connectionFactory.getPublisherConnectionFactory();
            if (publisherConnectionFactory != null) {
                vb.append(bPub1).append("amqp://");
                String username = publisherConnectionFactory.getUsername();
                if (username != null && username.length() > 0) {
                    vb.append(username).append("@");
                }
                vb.append(publisherConnectionFactory.getHost()).append(":").append(publisherConnectionFactory.getPort());
                String virtualHost = publisherConnectionFactory.getVirtualHost();
                if (virtualHost != null && virtualHost.length() > 0) {
                    vb.append(virtualHost.startsWith("/") ? "" : "/").append(virtualHost);
                }
                vb.append("\n");
            }
        }
        if (channel != null) {
            vb.append(bCha1).append(channel.getChannelNumber()).append("\n");
        }
        if (receivedExchange != null && receivedExchange.length() > 0) {
            vb.append(bExc1).append(receivedExchange).append("\n");
        }
        if (receivedRoutingKey != null && receivedRoutingKey.length() > 0) {
            if (receivedRoutingKey.length() > 80) {
                String shortRoutingKey = receivedRoutingKey.substring(0, 21);
                // A key longer than 80 characters keeps its first 21 characters, followed by "...
                // (truncated)".
                vb.append(bRou1).append(shortRoutingKey).append("... (truncated)").append("\n");
            } else {
                vb.append(bRou1).append(receivedRoutingKey).append("\n");
            }
        }
        if (consumerQueue != null && consumerQueue.length() > 0) {
            vb.append(bQue1).append(consumerQueue).append("\n");
        }
        if (WeaveConf.trace_spring_rabbit_consume_properties_enabled && messageProperties != null) {
            vb.append(bPro1).append(messageProperties).append("\n");
        }
        if (WeaveConf.trace_spring_rabbit_consume_body_enabled && message != null) {
            // The body bytes are decoded as UTF-8 regardless of content type, so bytes that are
            // not valid UTF-8 show up as replacement characters.
            vb.append(bmes1).append(new String(message.getBody(), StandardCharsets.UTF_8)).append("\n");
        }
        return vb.toString();
    }


    /**
     * Same publisher and channel lines as the beautified form with short labels, but exchange,
     * routing key and queue are one choice. It shows the exchange (plus its routing key), else the
     * routing key, else the queue, else "consumer: unKnown", then a newline.
     */
    private String buildSimpleAmqpDescription(com.rabbitmq.client.Channel channel,
                                              MessageProperties messageProperties, org.springframework.amqp.core.Message message) {
        String receivedExchange = messageProperties.getReceivedExchange();
        String receivedRoutingKey = messageProperties.getReceivedRoutingKey();
        String consumerQueue = messageProperties.getConsumerQueue();
        ConnectionFactory connectionFactory = getConnectionFactory();

        StringBuilder vb = new StringBuilder();
        if (connectionFactory != null) {
            ConnectionFactory publisherConnectionFactory = connectionFactory.getPublisherConnectionFactory();
            if (publisherConnectionFactory != null) {
                vb.append("publisher: ").append("amqp://");
                String username = publisherConnectionFactory.getUsername();
                if (username != null && username.length() > 0) {
                    vb.append(username).append("@");
                }
                vb.append(publisherConnectionFactory.getHost()).append(":").append(publisherConnectionFactory.getPort());
                String virtualHost = publisherConnectionFactory.getVirtualHost();
                if (virtualHost != null && virtualHost.length() > 0) {
                    vb.append(virtualHost.startsWith("/") ? "" : "/").append(virtualHost);
                }
                vb.append("\n");
            }
        }
        if (channel != null) {
            vb.append("channel: ").append(channel.getChannelNumber()).append("\n");
        }
        if (receivedExchange != null && receivedExchange.length() > 0) {
            vb.append("exchange: ").append(receivedExchange);
            // A routing key shown next to an exchange is printed in full even past 80 characters;
            // truncation applies only in the branch below.
            if (receivedRoutingKey != null && receivedRoutingKey.length() > 0) {
                vb.append("\n").append("routingKey: ").append(receivedRoutingKey);
            }
        } else if (receivedRoutingKey != null && receivedRoutingKey.length() > 0) {
            if (receivedRoutingKey.length() > 80) {
                String shortRoutingKey = receivedRoutingKey.substring(0, 21);
                vb.append("routingKey: ").append(shortRoutingKey).append("... (truncated)");
            } else {
                vb.append("routingKey: ").append(receivedRoutingKey);
            }
        } else if (consumerQueue != null && consumerQueue.length() > 0) {
            vb.append("consumerQueue: ").append(consumerQueue);
        } else {
            vb.append("consumer: ").append("unKnown");
        }
        vb.append("\n");
        if (WeaveConf.trace_spring_rabbit_consume_properties_enabled && messageProperties != null) {
            vb.append("properties: ").append(messageProperties).append("\n");
        }
        if (WeaveConf.trace_spring_rabbit_consume_body_enabled && message != null) {
            vb.append("message: ").append(new String(message.getBody(), StandardCharsets.UTF_8)).append("\n");
        }
        return vb.toString();
    }


    /**
     * Spring messaging counterpart of buildAmqpDescription, with the same null result when
     * disabled and the same fallback to the simple layout after a failure.
     */
    private String buildSpringMessageDescription(com.rabbitmq.client.Channel channel, MessageHeaders messageHeaders, org.springframework.messaging.Message<?> message) {
        try {
            if (!WeaveConf.trace_spring_rabbit_step_message_enabled) {
                return null;
            }
            if (WeaveConf.trace_spring_rabbit_step_message_beautify_enabled) {
                return buildBeautifiedSpringDescription(channel, messageHeaders, message);
            }
            return buildSimpleSpringDescription(channel, messageHeaders, message);

        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println("spring-rabbitmq", t);
            }
        }
        return buildSimpleSpringDescription(channel, messageHeaders, message);
    }


    // Labels padded to align the values of the beautified Spring message description
    static String bPub2 = "publisher: ";
    /**
     * Each label here is 11 characters, the width of "publisher: ", so the values line up.
     */
    static String bCha2 = "channel:   ";
    static String bHea2 = "headers:   ";
    static String bPay2 = "payload:   ";

    /**
     * Headers are printed with MessageHeaders toString and the payload with its own toString. Only
     * the body flag gates the payload; the properties flag plays no part in this layout.
     */
    private String buildBeautifiedSpringDescription(com.rabbitmq.client.Channel channel, MessageHeaders messageHeaders, org.springframework.messaging.Message<?> message) {
        StringBuilder vb = new StringBuilder();
        ConnectionFactory connectionFactory = getConnectionFactory();
        if (connectionFactory != null) {
            ConnectionFactory publisherConnectionFactory = connectionFactory.getPublisherConnectionFactory();
            if (publisherConnectionFactory != null) {
                vb.append(bPub2).append("amqp://");
                String username = publisherConnectionFactory.getUsername();
                if (username != null && username.length() > 0) {
                    vb.append(username).append("@");
                }
                vb.append(publisherConnectionFactory.getHost()).append(":").append(publisherConnectionFactory.getPort());
                String virtualHost = publisherConnectionFactory.getVirtualHost();
                if (virtualHost != null && virtualHost.length() > 0) {
                    vb.append(virtualHost.startsWith("/") ? "" : "/").append(virtualHost);
                }
                vb.append("\n");
            }
        }
        if (channel != null) {
            vb.append(bCha2).append(channel.getChannelNumber()).append("\n");
        }
        if (messageHeaders != null) {
            vb.append(bHea2).append(messageHeaders.toString()).append("\n");
        }
        if (message != null) {
            if (WeaveConf.trace_spring_rabbit_consume_body_enabled && message.getPayload() != null) {
                vb.append(bPay2).append(message.getPayload().toString()).append("\n");
            }
        }
        return vb.toString();
    }

    /**
     * Same content and conditions as the beautified Spring layout, with unpadded labels.
     */
    private String buildSimpleSpringDescription(com.rabbitmq.client.Channel channel, MessageHeaders messageHeaders, org.springframework.messaging.Message<?> message) {
        StringBuilder vb = new StringBuilder();
        ConnectionFactory connectionFactory = getConnectionFactory();
        if (connectionFactory != null) {
            ConnectionFactory publisherConnectionFactory = connectionFactory.getPublisherConnectionFactory();
            if (publisherConnectionFactory != null) {
                vb.append("publisher: ").append("amqp://");
                String username = publisherConnectionFactory.getUsername();
                if (username != null && username.length() > 0) {
                    vb.append(username).append("@");
                }
                vb.append(publisherConnectionFactory.getHost()).append(":").append(publisherConnectionFactory.getPort());
                String virtualHost = publisherConnectionFactory.getVirtualHost();
                if (virtualHost != null && virtualHost.length() > 0) {
                    vb.append(virtualHost.startsWith("/") ? "" : "/").append(virtualHost);
                }
                vb.append("\n");
            }
        }
        if (channel != null) {
            vb.append("channel: ").append(channel.getChannelNumber()).append("\n");
        }
        if (messageHeaders != null) {
            vb.append("headers: ").append(messageHeaders.toString()).append("\n");
        }
        if (message != null) {
            if (WeaveConf.trace_spring_rabbit_consume_body_enabled && message.getPayload() != null) {
                vb.append("payload: ").append(message.getPayload().toString()).append("\n");
            }
        }
        return vb.toString();
    }


    /**
     * 라벨 뒤에 콜론(:)과 공백을 붙여 포맷팅하는 유틸리티 메서드
     *
     * @param label      포맷팅할 라벨
     * @param maxLength  최대 길이
     * @param minSpaces  최소 공백 수
     * @return 포맷팅된 문자열
     */
    private static String createPaddedLabel(String label, int maxLength, int minSpaces) {
        // Example: label "queue", maxLength 10 and minSpaces 1 give "queue:" followed by 6 spaces.
        // When the label is longer than maxLength plus minSpaces the count is negative and no
        // spaces are added.
        StringBuilder sb = new StringBuilder();
        // 라벨 뒤에 콜론 추가
        sb.append(label).append(":");
        // 최대 길이에 맞춰 남은 공간에 최소 공백 수를 더한 만큼 공백을 추가
        int totalSpaces = (maxLength - label.length()) + minSpaces;
        for (int i = 0; i < totalSpaces; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Records the whole header map as one message step titled "RabbitMQ-HEADERS", only when
     * trace_rabbit_header_enabled is set.
     */
    private void addMessageStepHeaders(TraceContext ctx, Map<String, Object> weaveHeaders) {
        try {
            if (!WeaveConf.trace_rabbit_header_enabled) {
                return;
            }
            if (ctx == null || weaveHeaders == null) {
                return;
            }

            int start_time = ctx.getElapsedTime();
            String title = "RabbitMQ-HEADERS";
            // The title text is registered under its hash in DataTextAgent.MESSAGE, and the step
            // itself stores only the hash.
            int hash = HashUtil.hash(title);

            DataTextAgent.MESSAGE.add(hash, title);

            MessageStep step = new MessageStep();
            step.hash = hash;
            step.start_time = start_time;

            StringBuilder vb = new StringBuilder();

            // Each header becomes a "key=value" line in the map's iteration order, and each value
            // is passed through StringUtil.limiting with a limit of 1024.
            for (String key : weaveHeaders.keySet()) {
                vb.append(key).append("=");
                // Keys in the ignore set keep their name but show "#" instead of the value, for
                // example "Authorization=#".
                if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
                    try {
                        Object value = weaveHeaders.get(key);
                        if (value != null) {
                            vb.append(StringUtil.limiting(value.toString(), 1024));
                        }
                    } catch (Throwable t) {
                        errorCount--;
                        if (errorCount > 0) {
                            Logger.println("spring-rabbitmq", t);
                        }
                    }
                    // Every header ends its line, a null value included.
                    vb.append("\n");
                } else {
                    vb.append("#"+"\n");
                }
            }
            step.desc = vb.toString();
            // The headers go into the profile as a single step, timed from the elapsed time read
            // before the loop.
            ctx.profile.add(step);
        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println("spring-rabbitmq", t);
            }
        }
    }

    /**
     * Copies up to three multi-trace values from the headers into the context, under keys named by
     * ConfMTrace, through setCallerPOID, setTransferSPEC_URL1 and setTransferMTID_CALLERTX. Each
     * key has its own try, so a failure on one does not skip the others; null or empty values are
     * ignored.
     */
    private void processMultiTraceContext(TraceContext ctx, Map<String, Object> weaveHeaders) {
        try {
            if (ctx == null) {
                return;
            }

            if (weaveHeaders != null) {

                Object obj = weaveHeaders.get(ConfMTrace._trace_mtrace_poid_key);
                if (obj != null) {
                    try {
                        String value = obj.toString();
                        if (value != null && !value.isEmpty()) {
                            ctx.setCallerPOID(value);
                        }
                    } catch (Throwable t) {
                        errorCount--;
                        if (errorCount > 0) {
                            Logger.println("spring-rabbitmq", t);
                        }
                    }

                }

                obj = weaveHeaders.get(ConfMTrace._trace_mtrace_spec_key1);
                if (obj != null) {
                    try {
                        String value = obj.toString();
                        if (value != null && !value.isEmpty()) {
                            ctx.setTransferSPEC_URL1(value);
                        }
                    } catch (Throwable t) {
                        errorCount--;
                        if (errorCount > 0) {
                            Logger.println("spring-rabbitmq", t);
                        }
                    }
                }
                obj = weaveHeaders.get(ConfMTrace._trace_mtrace_caller_key);
                if (obj != null) {
                    try {
                        String value = obj.toString();
                        if (value != null && !value.isEmpty()) {
                            ctx.setTransferMTID_CALLERTX(value);
                        }
                    } catch (Throwable t) {
                        errorCount--;
                        if (errorCount > 0) {
                            Logger.println("spring-rabbitmq", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println("spring-rabbitmq", t);
            }
        }
    }

    /**
     * Adds the description as a TxMessage step titled "Spring RabbitMQ Listener". A null context,
     * the disabled step flag, or a null or empty description each result in no step.
     */
    private void addStepMessage(TraceContext ctx, com.rabbitmq.client.Channel channel, String serviceName, String desc) {
        try {
            if (ctx == null) {
                return;
            }
            if (!WeaveConf.trace_spring_rabbit_step_message_enabled) {
                return;
            }
            if (desc == null || desc.length() <= 0) {
                return;
            }
            TxMessage.trace(ctx, "Spring RabbitMQ Listener", desc);


        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println("spring-rabbitmq", t);
            }
        }
    }

    /**
     * Names the step from the runtime class name plus a fixed descriptor for the (Channel, Object)
     * signature, so subclasses appear under their own class. The name is registered under its hash
     * in DataTextAgent.METHOD and the step is pushed for executeListener's finally block to pop.
     * After a failure null is returned, and that block then skips the pop.
     */
    private MethodStepX createStepMethod(TraceContext ctx) {
        try {
            String className = getClass().getName();
            String methodName = className + ".executeListener(Lcom/rabbitmq/client/Channel;Ljava/lang/Object;)V";
            int hash = HashUtil.hash(methodName);
            DataTextAgent.METHOD.add(hash, methodName);
            MethodStepX methodStep = new MethodStepX();
            // The start is read from the same elapsed-time clock the finally block uses, so the
            // difference is the time spent in the listener call.
            methodStep.start_time = ctx.getElapsedTime();
            methodStep.hash = hash;
            ctx.profile.push(methodStep);
            return methodStep;

        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println("spring-rabbitmq", t);
            }
        }
        return null;
    }
}
