package com.telvovia.api.event;

import com.telvovia.api.data.PersonSearchResult;

import java.util.List;

/**
 * Event pairing a search string with the people results found for it; both fields are public and
 * can be reassigned.
 */
public class SearchPeopleUpdate {

    public String searchString;
    public List<PersonSearchResult> people;

    public SearchPeopleUpdate(String searchString, List<PersonSearchResult> people) {
        this.searchString = searchString;
        this.people = people;
    }
}
