package com.lordaren.els.model.message;

/**
 * Marker interface shared by all messages
 */
public interface Message {}
