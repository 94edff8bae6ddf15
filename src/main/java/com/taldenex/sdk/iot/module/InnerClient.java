/*
 * Connects a module to an MQTT bus and routes traffic in both directions. The constructor builds
 * every topic from the configured module id and passes the subscription list to IotTransport. It
 * also registers one handler per inbound topic, and open() then connects with retries. Inbound
 * platform messages are parsed from JSON and split by target. Those with no target device id, or
 * with this module's device id, go to per-serviceId callbacks or are dropped. Any other device id
 * goes to the gateway callback, and replies return on the matching response topic with the
 * request's id. The gateway, service and customized callbacks are fields read when a message
 * arrives, so they can be set before or after open.
 */
package com.taldenex.sdk.iot.module;

import com.taldenex.sdk.iot.module.dto.BusMessage;
import com.taldenex.sdk.iot.module.dto.Command;
import com.taldenex.sdk.iot.module.dto.CommandRsp;
import com.taldenex.sdk.iot.module.dto.Event;
import com.taldenex.sdk.iot.module.dto.IotResult;
import com.taldenex.sdk.iot.module.dto.Message;
import com.taldenex.sdk.iot.module.dto.ModuleShadow;
import com.taldenex.sdk.iot.module.dto.PropsGet;
import com.taldenex.sdk.iot.module.dto.PropsGetRsp;
import com.taldenex.sdk.iot.module.dto.PropsSet;
import com.taldenex.sdk.iot.module.dto.ServiceEvent;
import com.taldenex.sdk.iot.module.dto.ShadowGetRsp;
import com.taldenex.sdk.iot.module.exception.GeneraException;
import com.taldenex.sdk.iot.module.exception.JsonException;
import com.taldenex.sdk.iot.module.exception.TransportException;
import com.taldenex.sdk.iot.module.transport.ConnectionStatus;
import com.taldenex.sdk.iot.module.transport.InnerMessage;
import com.taldenex.sdk.iot.module.transport.InnerMessageCallback;
import com.taldenex.sdk.iot.module.transport.IotTransport;
import com.taldenex.sdk.iot.utils.JsonUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InnerClient extends BaseClient implements ConnectionStatusChangeCallback {

    // SDK定义的设备消息上报Topic
    private static final String SHADOW_GET_REQ = "/modules/%s/shadows/get";
    /**
     * Every %s in these templates is filled with the module id, never the device id, by the build*
     * methods below; for module m1, SHADOW_NOTIFY becomes /modules/m1/shadows/notify.
     */
    private static final String SHADOW_NOTIFY = "/modules/%s/shadows/notify";
    private static final String MESSAGE_INPUT = "/modules/%s/messages/inputs";
    private static final String MESSAGE_OUTPUT = "/modules/%s/messages/outputs";
    /**
     * Command, properties-set and properties-get requests arrive on the sys request topics and are
     * answered on the matching .../response topic, carrying the request's id.
     */
    private static final String DEVICE_MESSAGE_UP = "$oc/modules/%s/sys/messages/up";
    private static final String DEVICE_MESSAGE_DOWN = "$oc/modules/%s/sys/messages/down";
    private static final String DEVICE_COMMAND_REQ = "$oc/modules/%s/sys/commands";
    private static final String DEVICE_COMMAND_RSP = "$oc/modules/%s/sys/commands/response";
    private static final String SUB_DEVICES_PROPERTIES_REPORT =
            "$oc/modules/%s/sys/gateway/sub_devices/properties/report";
    private static final String DEVICE_PROPERTIES_SET_REQ = "$oc/modules/%s/sys/properties/set";
    private static final String DEVICE_PROPERTIES_SET_RSP = "$oc/modules/%s/sys/properties/set/response";
    private static final String DEVICE_PROPERTIES_GET_REQ = "$oc/modules/%s/sys/properties/get";
    private static final String DEVICE_PROPERTIES_GET_RSP = "$oc/modules/%s/sys/properties/get/response";
    private static final String DEVICE_SHADOW_GET_REQ = "$oc/modules/%s/sys/shadow/get";
    private static final String DEVICE_SHADOW_GET_RSP = "$oc/modules/%s/sys/shadow/get/response";
    private static final String DEVICE_EVENT_UP = "$oc/modules/%s/sys/events/up";
    private static final String DEVICE_EVENT_DOWN = "$oc/modules/%s/sys/events/down";

    private static final String CUSTOMIZED_INPUTS = "customized/inputs";
    private static final String CUSTOMIZED_OUTPUT = "customized/outputs";
    private static final String MODULE_CUSTOMIZED_MESSAGE_INPUT = "/modules/%s/customized/inputs";
    private static final String MODULE_CUSTOMIZED_MESSAGE_OUTPUT = "/modules/%s/customized/outputs";

    /**
     * MQTT wildcards appended to base topics in the subscription list: /+ matches exactly one
     * further level, /# any number of further levels.
     */
    private static final String MATCHER = "/+";
    private static final String MULTI_MATCHER = "/#";
    public static final String STRING = "/";

    // Mqtt传输层
    private IotTransport iotTransport;
    // 网关设备回调
    private GatewayCallback gatewayCallback;

    // 定制化消息回调
    private CustomizedMessageCallback customizedMessageCallback;

    // 网关服务设备回调, 使用serviceId区分不同的服务
    private Map<String, ServiceEventCallback> serviceEventCallbackMap = new HashMap<>();
    /**
     * Keyed by serviceId; a later put for the same serviceId replaces the earlier callback. Only
     * commands whose target is this module's own device consult this map.
     */
    private Map<String, ServiceCommandCallback> serviceCommandCallbackMap = new HashMap<>();
    /**
     * User-supplied listener; it is told of each status change after the internal shadow request
     * on CONNECTED.
     */
    private ConnectionStatusChangeCallback connectionStatusChangeCallback;

    /**
     * Only builds the client from environment config; nothing connects until open() is called.
     */
    public static InnerClient createFromEnv() throws GeneraException {
        return new InnerClient(createConfigFromEnv());
    }

    /**
     * super(config) must run first because every build*Topic reads config. Handlers are registered
     * under base topics while the subscription list adds wildcards below some of them, and no
     * connection is made here.
     */
    InnerClient(ClientConfig config) throws GeneraException {
        super(config);
        this.iotTransport = new IotTransport(config, buildSubscribedTopics());
        iotTransport.setConnectionStatusChangeCallback(this);
        iotTransport.setMessageCallback(buildMessageDownTopic(), new MessageCallback());
        iotTransport.setMessageCallback(buildCommandReqTopic(), new CommandCallback());
        iotTransport.setMessageCallback(buildPropertiesSetReqTopic(), new PropertiesSetCallback());
        iotTransport.setMessageCallback(buildPropertiesGetReqTopic(), new PropertiesGetCallback());
        iotTransport.setMessageCallback(buildGetShadowRspTopic(), new ShadowCallback());
        iotTransport.setMessageCallback(buildEventDownTopic(), new EventCallback());
        iotTransport.setMessageCallback(buildCustomizedTopic(), new InnerCustomizedMsgCallback());
    }

    @Override
    public void onConnectionStatusChanged(ConnectionStatus connectionStatus) {
        try {
            // Every CONNECTED notification triggers a shadow request, and this happens before the
            // user's listener is told.
            if (connectionStatus.equals(ConnectionStatus.CONNECTED)) {
                getShadow();
            }
            if (connectionStatusChangeCallback != null) {
                connectionStatusChangeCallback.onConnectionStatusChanged(connectionStatus);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
    }

    public void setConnectionStatusChangeCallback(ConnectionStatusChangeCallback connectionStatusChangeCallback ) {
        this.connectionStatusChangeCallback = connectionStatusChangeCallback;
    }

    /**
     * For module m1 this yields, among others, $oc/modules/m1/sys/commands/+ and
     * /modules/m1/customized/inputs/#. Bus inputs are subscribed once as
     * /modules/m1/messages/inputs/+, so any single-level input name used later by
     * setBusInputCallback already falls under it.
     */
    private List<String> buildSubscribedTopics() {
        return Arrays.asList(
                buildModuleShadowNotifyTopic(),
                buildBusInputTopic(), buildMessageDownTopic(),
                buildCommandReqTopic() + MATCHER,
                buildPropertiesSetReqTopic() + MATCHER,
                buildPropertiesGetReqTopic() + MATCHER,
                buildGetShadowRspTopic() + MATCHER,
                buildEventDownTopic(),
                buildCustomizedTopic() + MULTI_MATCHER);
    }

    /**
     * The base open runs first, then this call blocks through the connection retries, up to about
     * 600 s, before returning or throwing.
     */
    public void open() throws GeneraException {
        super.open();
        LOG.info("Open mqtt connection begin");
        openConnectionWithRetry();
        LOG.info("Module client is opened");
    }

    /**
     * Makes up to 60 attempts with a 10 s pause after each failure, so about 600 s pass before
     * TransportException is thrown. A successful open returns at once; an interrupt during a pause
     * ends the attempts and keeps the thread's interrupt flag.
     */
    private void openConnectionWithRetry() throws TransportException {
        for (int i = 0; i < 60; i++) {
            try {
                iotTransport.open();
                return;
            } catch (TransportException e) {
                LOG.error("Open mqtt connection exception {}", e.getMessage());
            }
            try {
                Thread.sleep(1000 * 10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new TransportException("Open mqtt connection fail");
    }

    @Override
    public void close() throws TransportException {
        // The transport is closed before the base client's close runs.
        iotTransport.close();
        super.close();
        LOG.info("Module client is closed");
    }

    /**
     * @param callback 启动模块影子功能
     */
    public void startShadow(ModuleShadowCallback callback) throws IllegalArgumentException {
        if (callback == null) {
            throw new IllegalArgumentException();
        }
        iotTransport.setMessageCallback(buildModuleShadowNotifyTopic(), (message) -> callback.onShadowReceived(
                JsonUtil.fromJson(message.getPayload(), ModuleShadow.class)));
        getShadow();
        LOG.info("Module shadow started");
    }

    /**
     * Sends an empty payload to /modules/<moduleId>/shadows/get and returns at once. Shadows
     * delivered on the notify topic reach only the callback given to startShadow.
     */
    public void getShadow() {
        iotTransport.sendMessage(new InnerMessage(buildModuleShadowGetTopic(), ""));
    }

    /**
     * 发送网关服务事件
     * @param serviceEvent 事件
     * @throws JsonException json转换失败
     */
    public void sendServiceEvent(ServiceEvent serviceEvent) throws JsonException {
        sendMessage(buildEventUpTopic(), new Event(config.getDeviceId(), serviceEvent));
    }

    /**
     * 向总线发送自定义数据
     * @param topic 自拟topic
     * @param payload 自拟自定义数据
     */
    public void sendCustomizedMessage(String topic, String payload) {
        // A leading "/" is added only when missing, so for module m1 both "a" and "/a" give
        // /modules/m1/customized/outputs/a.
        String fullTopic = String.format(MODULE_CUSTOMIZED_MESSAGE_OUTPUT, this.config.getModuleId()) + (topic.startsWith(STRING) ? topic :
                STRING + topic);
        // Sent without a request id and without JSON serialization; the payload goes out as given.
        InnerMessage message = new InnerMessage(fullTopic, payload, null);
        iotTransport.sendMessage(message);
    }

    /**
     * 添加服务属性值改变/事件上报的回调, 多个服务重复调用, 使用serviceId区分
     * @param serviceId 服务ID
     * @param callback 回调函数
     */
    public void setServiceEventCallback(String serviceId, ServiceEventCallback callback) {
        // Consulted only for events whose target is this module's own device; unknown serviceIds
        // are skipped when events arrive.
        this.serviceEventCallbackMap.put(serviceId, callback);
    }

    /**
     * 添加服务命令回调, 多个服务重复调用, 使用serviceId区分
     * @param serviceId 服务ID
     * @param callback 回调函数
     */
    public void setServiceCommandCallback(String serviceId, ServiceCommandCallback callback) {
        // If no callback matches a command's serviceId, that command gets no response at all.
        this.serviceCommandCallbackMap.put(serviceId, callback);
    }

    /**
     * 添加定制自定义消息回调,收取初始化注册时注册默认大分区topic内数据,接收到即进入该回调
     * @param callback 自拟topic回调
     */
    public void setCustomizedMessageCallback(CustomizedMessageCallback callback) {
        // While this is null, every message on the customized inputs topics is dropped.
        this.customizedMessageCallback = callback;
    }

    /**
     * @param inputName 待监听的bus端口名称
     * @param callback  设置bus端口的回调函数
     */
    public void setBusInputCallback(String inputName, BusMessageCallback callback) {
        // Listens on the exact topic /modules/<moduleId>/messages/inputs/<inputName>. A payload
        // that fails to parse as BusMessage is logged and dropped without calling the callback.
        this.iotTransport.setMessageCallback(this.buildBusInputTopic(inputName), (message) -> {
            try {
                callback.onMessageReceived(JsonUtil.fromJson(message.getPayload(), BusMessage.class));
            } catch (JsonException e) {
                LOG.error("Invalid BusMessage, {}", message.getPayload());
            }
        });
    }

    /**
     * @param callback 设置网关回调函数
     */
    public void setGatewayCallback(GatewayCallback callback) {
        // Receives only traffic whose target device id differs from this module's own; while null,
        // such traffic is dropped and no response is sent.
        this.gatewayCallback = callback;
    }

    void sendMessage(String topic, Object content) throws JsonException {
        // Sends with no request id.
        sendMessage(topic, content, null);
    }

    void sendMessage(String topic, Object content, String requestId) throws JsonException {
        // Serialization happens before anything reaches the transport, so a JsonException means
        // nothing was sent.
        InnerMessage message = new InnerMessage(topic, JsonUtil.toJson(content), requestId);
        iotTransport.sendMessage(message);
    }

    /**
     * With config device id d1: null gives true, "d1" gives true, "d2" gives false.
     */
    private boolean isEdge(String deviceId) {
        return deviceId == null || deviceId.equals(config.getDeviceId());
    }

    /**
     * Device messages for this module's own device are dropped; others are forwarded to the
     * gateway and no reply is sent.
     */
    class MessageCallback implements InnerMessageCallback {
        @Override
        public void onMessageReceived(InnerMessage innerMessage) throws JsonException {
            Message message = JsonUtil.fromJson(innerMessage.getPayload(), Message.class);
            if (isEdge(message.getObjectDeviceId())) {
                return;
            }

            if (gatewayCallback != null) {
                gatewayCallback.onDeviceMessageReceived(message);
            }
        }
    }

    /**
     * Both branches reply on the commands/response topic with the incoming request id. The
     * own-device branch replies only when a callback exists for the command's serviceId, and the
     * other branch only when a gateway callback is set.
     */
    class CommandCallback implements InnerMessageCallback {
        @Override
        public void onMessageReceived(InnerMessage message) throws JsonException {
            Command command = JsonUtil.fromJson(message.getPayload(), Command.class);
            if (isEdge(command.getObjectDeviceId())) {
                ServiceCommandCallback callback = serviceCommandCallbackMap.get(command.getServiceId());
                if (callback != null) {
                    CommandRsp commandRsp = callback.onCommandCalled(message.getRequestId(), command);
                    sendMessage(buildCommandRspTopic(), commandRsp, message.getRequestId());
                }
                return;
            }

            if (gatewayCallback != null) {
                CommandRsp commandRsp = gatewayCallback.onDeviceCommandCalled(message.getRequestId(), command);
                sendMessage(buildCommandRspTopic(), commandRsp, message.getRequestId());
            }
        }
    }

    /**
     * Properties-set requests for this module's own device are ignored without any reply. Other
     * targets get the gateway's IotResult sent back with the same request id.
     */
    class PropertiesSetCallback implements InnerMessageCallback {
        @Override
        public void onMessageReceived(InnerMessage message) throws JsonException {
            PropsSet propsSet = JsonUtil.fromJson(message.getPayload(), PropsSet.class);
            if (isEdge(propsSet.getObjectDeviceId())) {
                return;
            }
            if (gatewayCallback != null) {
                IotResult iotResult = gatewayCallback.onDevicePropertiesSet(message.getRequestId(), propsSet);
                sendMessage(buildPropertiesSetRspTopic(), iotResult, message.getRequestId());
            }
        }
    }

    /**
     * Same routing as properties set: own-device requests get no reply, and others are answered
     * with the gateway's PropsGetRsp under the incoming request id.
     */
    class PropertiesGetCallback implements InnerMessageCallback {
        @Override
        public void onMessageReceived(InnerMessage message) throws JsonException {
            PropsGet propsGet = JsonUtil.fromJson(message.getPayload(), PropsGet.class);
            if (isEdge(propsGet.getObjectDeviceId())) {
                return;
            }
            if (gatewayCallback != null) {
                PropsGetRsp propsGetRsp = gatewayCallback.onDevicePropertiesGet(message.getRequestId(), propsGet);
                sendMessage(buildPropertiesGetRspTopic(), propsGetRsp, message.getRequestId());
            }
        }
    }

    /**
     * Shadow responses for other devices are handed to the gateway along with their request id; no
     * reply is sent in either case.
     */
    class ShadowCallback implements InnerMessageCallback {
        @Override
        public void onMessageReceived(InnerMessage message) throws JsonException {
            ShadowGetRsp shadowGetRsp = JsonUtil.fromJson(message.getPayload(), ShadowGetRsp.class);
            if (isEdge(shadowGetRsp.getObjectDeviceId())) {
                return;
            }
            if (gatewayCallback != null) {
                gatewayCallback.onDeviceShadowReceived(message.getRequestId(), shadowGetRsp);
            }
        }
    }

    /**
     * For this module's own device, each ServiceEvent in the list goes to the callback registered
     * under its own serviceId. Any other target passes the whole Event, unsplit, to the gateway.
     */
    class EventCallback implements InnerMessageCallback {
        @Override
        public void onMessageReceived(InnerMessage message) throws JsonException {
            Event event = JsonUtil.fromJson(message.getPayload(), Event.class);
            if (isEdge(event.getObjectDeviceId())) {
                for (ServiceEvent service : event.getServices()) {
                    ServiceEventCallback serviceEventCallback = serviceEventCallbackMap.get(service.getServiceId());
                    if (serviceEventCallback != null) {
                        serviceEventCallback.onServiceEventReceived(service);
                    }
                }
                return;
            }
            if (gatewayCallback != null) {
                gatewayCallback.onDeviceEventReceived(event);
            }
        }
    }

    class InnerCustomizedMsgCallback implements InnerMessageCallback {

        @Override
        public void onMessageReceived(InnerMessage message) throws JsonException {
            if (customizedMessageCallback == null) {
                return;
            }
            // The text after "customized/inputs/" becomes the callback's topic; for
            // /modules/m1/customized/inputs/a/b it is "a/b".
            String topic = message.getTopic().split("customized/inputs/")[1];
            customizedMessageCallback.onCustomizedMessage(topic, message.getPayload());
        }
    }

    /**
     * Each builder fills its template with the module id; for module m1 this returns
     * /modules/m1/shadows/get.
     */
    String buildModuleShadowGetTopic() {
        return String.format(SHADOW_GET_REQ, config.getModuleId());
    }

    String buildModuleShadowNotifyTopic() {
        return String.format(SHADOW_NOTIFY, config.getModuleId());
    }

    /**
     * Wildcard form used only in the subscription list, whereas the overload below builds the
     * exact topic for one input name.
     */
    String buildBusInputTopic() {
        return String.format(MESSAGE_INPUT, config.getModuleId()) + MATCHER;
    }

    String buildBusInputTopic(String inputName) {
        return String.format(MESSAGE_INPUT, config.getModuleId()) + STRING + inputName;
    }

    String buildBusOutputTopic(String outputName) {
        return String.format(MESSAGE_OUTPUT, config.getModuleId()) + STRING + outputName;
    }

    String buildMessageUpTopic() {
        return String.format(DEVICE_MESSAGE_UP, config.getModuleId());
    }

    String buildMessageDownTopic() {
        return String.format(DEVICE_MESSAGE_DOWN, config.getModuleId());
    }

    String buildCommandReqTopic() {
        return String.format(DEVICE_COMMAND_REQ, config.getModuleId());
    }

    String buildCommandRspTopic() {
        return String.format(DEVICE_COMMAND_RSP, config.getModuleId());
    }

    String buildSubDevicesPropertiesTopic() {
        return String.format(SUB_DEVICES_PROPERTIES_REPORT, config.getModuleId());
    }

    String buildPropertiesSetReqTopic() {
        return String.format(DEVICE_PROPERTIES_SET_REQ, config.getModuleId());
    }

    String buildPropertiesSetRspTopic() {
        return String.format(DEVICE_PROPERTIES_SET_RSP, config.getModuleId());
    }

    String buildPropertiesGetReqTopic() {
        return String.format(DEVICE_PROPERTIES_GET_REQ, config.getModuleId());
    }

    String buildPropertiesGetRspTopic() {
        return String.format(DEVICE_PROPERTIES_GET_RSP, config.getModuleId());
    }

    String buildGetShadowReqTopic() {
        return String.format(DEVICE_SHADOW_GET_REQ, config.getModuleId());
    }

    String buildGetShadowRspTopic() {
        return String.format(DEVICE_SHADOW_GET_RSP, config.getModuleId());
    }

    String buildEventUpTopic() {
        return String.format(DEVICE_EVENT_UP, config.getModuleId());
    }

    String buildEventDownTopic() {
        return String.format(DEVICE_EVENT_DOWN, config.getModuleId());
    }

    /**
     * Base topic for customized input: it is subscribed with /#, and InnerCustomizedMsgCallback
     * strips everything up to "customized/inputs/".
     */
    String buildCustomizedTopic() {
        return String.format(MODULE_CUSTOMIZED_MESSAGE_INPUT, config.getModuleId());
    }

}
