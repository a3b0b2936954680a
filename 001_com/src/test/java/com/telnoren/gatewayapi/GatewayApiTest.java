package com.telnoren.gatewayapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telnoren.gatewayapi.entity.Property;

import org.junit.jupiter.api.Test;

class GatewayApiTest {

    @Test
    void onePropertyBuilderGivesIndependentProperties() {
        Property.PropertyBuilder builder = new Property.PropertyBuilder().setName("zigbeeCommandResponse").setType("json");
        Property first = builder.setValue("{\"a\":1}").create();
        Property second = builder.setValue("{\"a\":2}").create();
        assertEquals("{\"a\":1}", first.getValue());
        assertEquals("{\"a\":2}", second.getValue());
        assertEquals("json", first.getType());
    }
}
