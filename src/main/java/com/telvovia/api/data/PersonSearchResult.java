package com.telvovia.api.data;

import java.util.List;

/**
 * One person found by a people search, with the roles (assets) they appear in.
 */
public class PersonSearchResult {

    private String name;
    private List<Role> roles;

    public String getName() {
        return name;
    }

    public List<Role> getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        return "PersonSearchResult{" +
                "name='" + name + '\'' +
                ", roles=" + roles +
                '}';
    }
}
