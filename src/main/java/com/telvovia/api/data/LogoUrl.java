package com.telvovia.api.data;

/**
 * Response of api/tv/logo/{name}. Nothing in the client reads its contents.
 */
public class LogoUrl {
}
