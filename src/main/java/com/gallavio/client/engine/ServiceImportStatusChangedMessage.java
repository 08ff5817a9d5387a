/*
 * Bus message that names the external service whose import status changed; only the name passed to
 * the constructor is stored and exposed.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

import services.ExternalService;

public class ServiceImportStatusChangedMessage extends BusMessage {

    private final String serviceName;

    public ServiceImportStatusChangedMessage(ExternalService externalService, String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
