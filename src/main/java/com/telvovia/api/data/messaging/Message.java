package com.telvovia.api.data.messaging;

/**
 * A message fetched for the device. Nothing in the client reads its contents.
 */
public class Message {
}
