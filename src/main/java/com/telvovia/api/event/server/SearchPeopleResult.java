/*
 * Public-field holder that pairs a search string with the people results found for it.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.PersonSearchResult;

import java.util.List;

public class SearchPeopleResult {

    public String searchString;

    public List<PersonSearchResult> results;
}
