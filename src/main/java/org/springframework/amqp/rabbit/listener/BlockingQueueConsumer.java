/*
 * Traces each RabbitMQ delivery around its handling. handleDelivery first tries to join a trace
 * context whose txid arrives in the WTP-TXID header, and otherwise starts a new transaction named
 * from the exchange or routing key. It then records headers, multi-trace caller data, the
 * publisher host, a method step and a message step before the handling runs, and closes the method
 * step and detaches the context after it. Every helper catches its own failures and spends the
 * shared static errorCount budget, so tracing faults are logged a limited number of times and
 * never stop the delivery.
 */
package org.springframework.amqp.rabbit.listener;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.amqp.rabbit.connection.ConnectionFactory;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.io.DataInputX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.spring.rabbitmq.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;

/**
 * Woven type whose helpers read connectionFactory and channel only through null checks, so a
 * missing factory or channel just drops those lines from the descriptions.
 */
@Weaving
public class BlockingQueueConsumer
{

    /**
     * Tag passed to Logger.println by every failure handler in this class except the one inside
     * the per-header loop.
     */
    final static String pluginName = "spring-rabbitmq";

    private ConnectionFactory connectionFactory;
    private Channel channel;

    @Weaving
    private final class InternalConsumer extends DefaultConsumer 
    {

        public InternalConsumer() {
            super(null);
        }

        /**
         * Setup and handling sit in two separate try blocks, so a failure while building the trace
         * never prevents OriginMethod.call() from running, and the time measured by the method
         * step spans only that call.
         */
        @Override
        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
        {
            TraceContext ctx = null;
            MethodStepX methodStep = null;
            try {
                String serviceName = extractServiceName(envelope);
                if (properties != null && properties.getHeaders() != null) {
                    // attach the trace context whose txid is carried in the message headers
                    Map<String, Object> weaveHeaders = properties.getHeaders();
                    // The txid arrives as a header value, which the client reads as a LongString
                    // rather than a String, so its text is taken. A non-numeric one throws
                    // NumberFormatException, caught below, leaving the delivery untraced.
                    Object ob = weaveHeaders.get("WTP-TXID");
                    if (ob != null) {
                        String txidStr = ob.toString();
                        // If no live context is registered for this txid, ctx stays null and the
                        // check below starts a fresh transaction instead.
                        long txid = Long.valueOf(txidStr);
                        ctx = TraceContextManager.getContext(txid);
                        if (ctx != null) {
                            TraceContextManager.attach(ctx);
                        }
                    }
                }
                // Reached when headers are absent, carry no txid, or name an unknown one.
                if (ctx == null) {
                    ctx = startRabbitMqTransaction(serviceName);
                }
                // Order matters: processDeliveryHeaders records the headers before
                // injectTraceHeaders adds WTP-TXID, so the recorded listing shows the headers as
                // received, and createStepMethod pushes the method step before addStepMessage adds
                // the message step.
                if (ctx != null) {
                    processDeliveryHeaders(ctx, properties);
                    injectTraceHeaders(ctx, properties);
                    processMultiTraceContext(ctx, properties);
                    processClientData(ctx, properties);
                    methodStep = createStepMethod(ctx);
                    addStepMessage(ctx, envelope, properties, body);
                }
            } catch (Throwable t) {
                // The counter is decremented before the check, so starting from 10 only the first
                // nine failures across the whole class are printed and later ones are silent.
                errorCount--;
                if (errorCount > 0) {
                    Logger.println(pluginName, t);
                }
            }

            try {
                OriginMethod.call();
            } catch(Throwable e) {
                if (methodStep != null) {
                    methodStep.exception = e.getMessage();
                }
                // The handling's own exception is rethrown unchanged after its message is stored
                // on the step.
                throw e;
            } finally {
                try {
                    if (ctx != null) {
                        if(methodStep != null) {
                            // Elapsed is the context's current elapsed time minus the step's
                            // start, and it is added to the context's method totals before the
                            // step is popped to match the push in createStepMethod.
                            methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;
                            ctx.method_count++;
                            ctx.method_time += methodStep.elapsed;
                            ctx.profile.pop(methodStep);
                        }
                        // Runs for a joined context and for a newly started one alike, and any
                        // failure in this teardown is swallowed so it cannot replace the
                        // handling's result or exception.
                        TraceContextManager.detach();
                    }
                } catch(Throwable e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Takes the host of the publisher connection factory as the remote address and its integer
     * form as remoteIp; if the conversion throws, remoteAddr may already be set while remoteIp
     * keeps its earlier value.
     */
    private void processClientData(TraceContext ctx, AMQP.BasicProperties properties) {
        if (ctx == null) return;
        try {
            if (connectionFactory != null) {
                ConnectionFactory publisherConnectionFactory = connectionFactory.getPublisherConnectionFactory();
                if (publisherConnectionFactory != null) {
                    ctx.remoteAddr = publisherConnectionFactory.getHost();
                    ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(ctx.remoteAddr), 0);
                }
            }
        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println(pluginName, t);
            }
        }
    }

    /**
     * Adds a message step only when trace_spring_rabbit_step_message_enabled is set; the step
     * carries the hash of a fixed label, registered with its text in DataTextAgent.MESSAGE, plus a
     * built description.
     */
    private void addStepMessage(TraceContext ctx, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        try {
            if (!WeaveConf.trace_spring_rabbit_step_message_enabled) return;

            int start_time = ctx.getElapsedTime();
            int hash = HashUtil.hash("Spring RabbitMQ Delivery");
            DataTextAgent.MESSAGE.add(hash, "Spring RabbitMQ Delivery");

            MessageStep step = new MessageStep();
            step.hash = hash;
            step.start_time = start_time;
            step.desc = buildDeliveryMessageDescription(envelope, properties, body);

            ctx.profile.add(step);
        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println(pluginName, t);
            }
        }
    }

    /**
     * Chooses between the aligned-label and plain-label builders, which emit the same lines in the
     * same order; on failure it returns null and the step is still added without a description.
     */
    private String buildDeliveryMessageDescription(Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        try {
            if (WeaveConf.trace_spring_rabbit_step_message_beautify_enabled) {
                return buildBeautifiedDeliveryDescription(envelope, properties, body);
            } else {
                return buildSimpleDeliveryDescription(envelope, properties, body);
            }
        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println(pluginName, t);
            }
        }
        return null;
    }

    /**
     * Each label is 12 characters wide, so values in the beautified description start in the same
     * column.
     */
    static String bPub = "publisher:  ";
    static String bCha = "channel:    ";
    static String bExc = "exchange:   ";
    static String bRou = "routingKey: ";
    static String bPro = "properties: ";
    static String bMes = "message:    ";
    /**
     * Lines appear in this order, each only when its source is present: publisher URL, channel
     * number, exchange, routing key, then properties and body when their switches are on.
     */
    private String buildBeautifiedDeliveryDescription(Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        StringBuilder vb = new StringBuilder();
        if (connectionFactory != null) {
            ConnectionFactory publisherConnectionFactory = connectionFactory.getPublisherConnectionFactory();
            if (publisherConnectionFactory != null) {
                vb.append(bPub).append("amqp://");
                String username = publisherConnectionFactory.getUsername();
                if (username != null && username.length() > 0) {
                    vb.append(username).append("@");
                }
                vb.append(publisherConnectionFactory.getHost())
                        .append(":").append(publisherConnectionFactory.getPort());
                String virtualHost = publisherConnectionFactory.getVirtualHost();
                if (virtualHost != null && virtualHost.length() > 0) {
                    vb.append(virtualHost.startsWith("/") ? "" : "/").append(virtualHost);
                }
                vb.append("\n");
            }
        }
        if (channel != null) {
            vb.append(bCha).append(channel.getChannelNumber()).append("\n");
        }
        if (envelope != null) {
            // An empty exchange name is skipped, so deliveries through the AMQP default exchange
            // show no exchange line.
            if (envelope.getExchange() != null && envelope.getExchange().length() > 0) {
                vb.append(bExc).append(envelope.getExchange()).append("\n");
            }
            if (envelope.getRoutingKey() != null && envelope.getRoutingKey().length() > 0) {
                String routingKey = envelope.getRoutingKey();
                // A 100-character routing key is shown as its first 21 characters followed by "...
                // (truncated)"; keys of 80 characters or fewer are shown whole.
                if (routingKey.length() > 80) {
                    String shortRoutingKey = routingKey.substring(0, 21);
                    vb.append(bRou).append(shortRoutingKey).append("... (truncated)").append("\n");
                } else {
                    vb.append(bRou).append(routingKey).append("\n");
                }
            }
        }
        if (WeaveConf.trace_spring_rabbit_consume_properties_enabled) {
            if (properties != null) {
                StringBuilder sb = new StringBuilder();
                // The RabbitMQ client writes the properties in its debug form into the separate
                // builder, which is then appended after the label.
                properties.appendPropertyDebugStringTo(sb);
                vb.append(bPro).append(sb).append("\n");
            }
        }
        if (WeaveConf.trace_spring_rabbit_consume_body_enabled) {
            if (body != null) {
                // The whole body is decoded as UTF-8 with no length limit here, so large messages
                // produce equally large descriptions.
                vb.append(bMes).append(new String(body, StandardCharsets.UTF_8)).append("\n");
            }
        }
        return vb.toString();
    }

    /**
     * Same content and rules as the beautified builder, with each label followed by a single space
     * instead of padding.
     */
    private String buildSimpleDeliveryDescription(Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        StringBuilder vb = new StringBuilder();
        if (connectionFactory != null) {
            ConnectionFactory publisherConnectionFactory = connectionFactory.getPublisherConnectionFactory();
            if (publisherConnectionFactory != null) {
                vb.append("publisher: ").append("amqp://");
                String username = publisherConnectionFactory.getUsername();
                if (username != null && username.length() > 0) {
                    vb.append(username).append("@");
                }
                vb.append(publisherConnectionFactory.getHost())
                        .append(":").append(publisherConnectionFactory.getPort());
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
        if (envelope != null) {
            if (envelope.getExchange() != null && envelope.getExchange().length() > 0) {
                vb.append("exchange: ").append(envelope.getExchange()).append("\n");
            }
            if (envelope.getRoutingKey() != null && envelope.getRoutingKey().length() > 0) {
                String routingKey = envelope.getRoutingKey();
                if (routingKey.length() > 80) {
                    String shortRoutingKey = routingKey.substring(0, 21);
                    vb.append("routingKey: ").append(shortRoutingKey).append("... (truncated)").append("\n");
                } else {
                    vb.append("routingKey: ").append(routingKey).append("\n");
                }
            }
        }
        if (WeaveConf.trace_spring_rabbit_consume_properties_enabled) {
            if (properties != null) {
                StringBuilder sb = new StringBuilder();
                properties.appendPropertyDebugStringTo(sb);
                vb.append("properties: ").append(sb).append("\n");
            }
        }
        if (WeaveConf.trace_spring_rabbit_consume_body_enabled) {
            if (body != null) {
                vb.append("message: ").append(new String(body, StandardCharsets.UTF_8)).append("\n");
            }
        }
        return vb.toString();
    }

    private static String createPaddedLabel(String label, int maxLength, int minSpaces) {
        StringBuilder sb = new StringBuilder();
        sb.append(label).append(":");
        int totalSpaces = maxLength - label.length() + minSpaces;
        for (int i = 0; i < totalSpaces; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Example: exchange "orders" with routing key "o.new" gives "[RabbitMQ] exchange:orders"; an
     * empty exchange with routing key "jobs" gives "[RabbitMQ] routingKey:jobs"; a null envelope
     * gives just "[RabbitMQ]".
     */
    private String extractServiceName(Envelope envelope) {
        try {
            String serviceName = "[RabbitMQ]";
            if (envelope != null) {
                String exchange = envelope.getExchange();
                String routingKey = envelope.getRoutingKey();
                if (exchange != null && exchange.length() > 0) {
                    serviceName += " exchange:" + exchange;
                } else if (routingKey != null && routingKey.length() > 0) {
                    serviceName += " routingKey:" + routingKey;
                }
            }
            return serviceName;
        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println(pluginName, t);
            }
        }
        // Reached only if reading the envelope threw, so the transaction still gets a name.
        return "[RabbitMQ] unknown";
    }

    /**
     * Returns null when starting the transaction fails, which makes handleDelivery skip all
     * recording and teardown for this delivery.
     */
    private TraceContext startRabbitMqTransaction(String serviceName) {
        try {
            return TxTrace.startTx(serviceName);
        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println(pluginName, t);
            }
            return null;
        }
    }

    /**
     * Records all headers as one message step, gated by trace_rabbit_header_enabled, writing one
     * "key=value" line per header in the map's iteration order.
     */
    private void processDeliveryHeaders(TraceContext ctx, AMQP.BasicProperties properties) {
        try {
            if (!WeaveConf.trace_rabbit_header_enabled) return;

            if (properties != null && properties.getHeaders() != null) {
                Map<String, Object> weaveHeaders = properties.getHeaders();

                int start_time = ctx.getElapsedTime();
                // The step carries the hash of a fixed label, with the text registered in
                // DataTextAgent.MESSAGE, and the header listing goes in its description.
                int hash = HashUtil.hash("RabbitMQ-HEADERS");
                DataTextAgent.MESSAGE.add(hash, "RabbitMQ-HEADERS");
                MessageStep step = new MessageStep();
                step.hash = hash;
                step.start_time = start_time;

                StringBuilder vb = new StringBuilder();
                for (String key : weaveHeaders.keySet()) {
                    vb.append(key).append("=");
                    // Keys listed in trace_http_header_ignore_keys keep their name but show "#" in
                    // place of the value; for headers {a=1, tok=x} with tok ignored the
                    // description is "a=1\ntok=#\n".
                    if(!(ConfTrace.trace_http_header_ignore_keys.hasKey(key))) {
                        try {
                            Object value = weaveHeaders.get(key);
                            if(value != null) {
                                // Values longer than 1024 characters are cut by
                                // StringUtil.limiting so one large header cannot dominate the
                                // step.
                                vb.append(StringUtil.limiting(value.toString(),
                                        1024));
                            }
                        } catch (Throwable t) {
                            errorCount--;
                            if (errorCount > 0) {
                                Logger.println("rabbitmq", t);
                            }
                        }
                        // Every header ends its line, a null value included.
                        vb.append("\n");
                    } else {
                        vb.append("#\n");
                    }
                }
                step.desc = vb.toString();
                ctx.profile.add(step);
            }
        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println(pluginName, t);
            }
        }
    }

    /**
     * Copies three multi-trace values from the headers onto the context, and only non-empty ones;
     * each read has its own try so a failure on one key still lets the others be copied.
     */
    private void processMultiTraceContext(TraceContext ctx, AMQP.BasicProperties properties) {
        try {
            if (ctx == null || properties == null || properties.getHeaders() == null) return;

            Map<String, Object> weaveHeaders = properties.getHeaders();
            // A non-empty value under the caller POID key is stored as the caller POID.
            Object obj = weaveHeaders.get(ConfMTrace._trace_mtrace_poid_key);
            if (obj != null) {
                try {
                    String value = obj.toString();
                    if (value != null && value.isEmpty() == false) {
                        ctx.setCallerPOID(value);
                    }
                } catch (Throwable t) {
                    errorCount--;
                    if (errorCount > 0) {
                        Logger.println(pluginName, t);
                    }
                }
            }

            // A non-empty value under the spec key is stored as the transfer spec URL.
            obj = weaveHeaders.get(ConfMTrace._trace_mtrace_spec_key1);
            if (obj != null) {
                try {
                    String value = obj.toString();
                    if (value != null && value.isEmpty() == false) {
                        ctx.setTransferSPEC_URL1(value);
                    }
                } catch (Throwable t) {
                    errorCount--;
                    if (errorCount > 0) {
                        Logger.println(pluginName, t);
                    }
                }
            }

            // A non-empty value under the caller key is stored as the transfer caller transaction
            // id.
            obj = weaveHeaders.get(ConfMTrace._trace_mtrace_caller_key);
            if (obj != null) {
                try {
                    String value = obj.toString();
                    if (value != null && value.isEmpty() == false) {
                        ctx.setTransferMTID_CALLERTX(value);
                    }
                } catch (Throwable t) {
                    errorCount--;
                    if (errorCount > 0) {
                        Logger.println(pluginName, t);
                    }
                }
            }
        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println(pluginName, t);
            }
        }
    }

    /**
     * Pushes a method step named by this object's runtime class plus the JVM descriptor of
     * handleDelivery, so it reads like a real method entry in the profile.
     */
    private MethodStepX createStepMethod(TraceContext ctx) {
        try {
            String methodName = getClass().getName() + ".handleDelivery(Ljava/lang/String;Lcom/rabbitmq/client/Envelope;Lcom/rabbitmq/client/AMQP$BasicProperties;[B)V";
            int hash = HashUtil.hash(methodName);
            // The name is registered with DataTextAgent.METHOD under its hash, and the step stores
            // only the hash.
            DataTextAgent.METHOD.add(hash, methodName);

            MethodStepX methodStep = new MethodStepX();
            // The start time is taken from the context's elapsed time, the same clock used for
            // elapsed in the finally block of handleDelivery.
            methodStep.start_time = ctx.getElapsedTime();
            methodStep.hash = hash;
            ctx.profile.push(methodStep);
            return methodStep;
        } catch(Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println(pluginName, t);
            }
        }
        // A null result tells handleDelivery to skip recording the exception and to skip the pop.
        return null;
    }

    /**
     * Writes this transaction's txid as a decimal string under WTP-TXID into the same headers map
     * read at the start of handleDelivery; if the map rejects the put, the failure is caught and
     * only counted.
     */
    private void injectTraceHeaders(TraceContext ctx, AMQP.BasicProperties properties) {
        try {
            if (ctx == null) return;
            if (properties != null && properties.getHeaders() != null) {
                properties.getHeaders().put("WTP-TXID", String.valueOf(ctx.txid));
            }
        } catch (Throwable t) {
            errorCount--;
            if (errorCount > 0) {
                Logger.println(pluginName, t);
            }
        }
    }


    /**
     * Shared failure budget for logging, read and decremented by every catch block in this class.
     */
    static int errorCount = 10;

}
