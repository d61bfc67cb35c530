/*
 * Sets up STOMP messaging over WebSocket, with an in-memory broker that delivers messages on
 * /topic destinations to subscribed clients connected at /ws.
 */
package com.talnera.javadoc.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP over WebSocket: clients connect to /ws and subscribe to /topic destinations.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // Only destinations that start with /topic reach the in-memory broker and its subscribers.
        registry.enableSimpleBroker("/topic");
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // The pattern "*" accepts the handshake from any origin.
        registry.addEndpoint("/ws").setAllowedOriginPatterns("*");
    }
}
