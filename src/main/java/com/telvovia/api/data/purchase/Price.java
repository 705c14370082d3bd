package com.telvovia.api.data.purchase;

import java.io.Serializable;

/**
 * A price of the launcher pay wall. Nothing in the client reads its contents.
 */
public class Price implements Serializable {

    private static final long serialVersionUID = -7713960744564359405L;
}
