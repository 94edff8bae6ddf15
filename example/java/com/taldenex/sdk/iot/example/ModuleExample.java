/*
 * Runs a sample edge module. It opens both clients, then prints and confirms the configs it syncs.
 * It registers handlers for the "sensor" service's commands and events and for shadow updates,
 * sends one service event and one customized message, and then blocks until the JVM is stopped.
 */
package com.taldenex.sdk.iot.example;

import com.taldenex.sdk.iot.module.InnerClient;
import com.taldenex.sdk.iot.module.ItClient;
import com.taldenex.sdk.iot.module.dto.CommandRsp;
import com.taldenex.sdk.iot.module.dto.Config;
import com.taldenex.sdk.iot.module.dto.ServiceEvent;

import java.util.List;

/**
 * Example module: syncs its configs, answers commands, prints events and its shadow, and sends an
 * event and a customized message. It reads its environment as a module on an edge node does.
 */
public class ModuleExample {
    public static void main(String[] args) throws Exception {
        ItClient itClient = ItClient.createFromEnv();
        InnerClient innerClient = InnerClient.createFromEnv();
        itClient.open();
        innerClient.open();
        // The hook runs when the JVM exits, for example on Ctrl+C, and closes innerClient before
        // itClient. A failure is only printed, and a failure in innerClient.close() skips
        // itClient.close().
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                innerClient.close();
                itClient.close();
            } catch (Exception e) {
                System.out.println("Close fail: " + e.getMessage());
            }
        }));

        List<Config> configs = itClient.syncConfigs();
        for (Config config : configs) {
            System.out.println("Config " + config.getId() + ": " + config.getContent());
        }
        // The list that was synced is confirmed only after each of its configs has been printed.
        itClient.confirmConfigs(configs);

        innerClient.setServiceCommandCallback("sensor", (requestId, command) -> {
            System.out.println("Command " + command.getCommandName() + ", request id " + requestId);
            CommandRsp rsp = new CommandRsp();
            // Every command to "sensor" is answered with result code 0, whatever its name or
            // parameters.
            rsp.setResultCode(0);
            return rsp;
        });
        innerClient.setServiceEventCallback("sensor", event -> System.out.println("Event " + event.getEventType()));
        innerClient.startShadow(shadow -> System.out.println(
            "Shadow desired " + shadow.getDesired() + ", reported " + shadow.getReported()));

        ServiceEvent event = new ServiceEvent();
        event.setServiceId("sensor");
        event.setEventType("started");
        innerClient.sendServiceEvent(event);
        innerClient.sendCustomizedMessage("example/hello", "{\"hello\": \"edge\"}");
        System.out.println("Module is running, stop it with Ctrl+C");
        // Joining the current thread never returns on its own, so main waits here and the
        // callbacks do the work until the process ends.
        Thread.currentThread().join();
    }
}
