package com.telvovia.api.data;

import java.io.Serializable;

/**
 * A person credited on an asset: name, role ("Director", "Star", ...), the character played and
 * the billing order.
 */
public class Person implements Serializable {

    private static final long serialVersionUID = -2364507935874631256L;

    private String name;
    private String role;
    private String character;
    private int order;

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public String getCharacter() {
        return character;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return "Person{" +
                "name='" + name + '\'' +
                ", role='" + role + '\'' +
                ", character='" + character + '\'' +
                '}';
    }
}
