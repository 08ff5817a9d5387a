/*
 * Immutable holder. The constructor stores its three values as given, and the getters return them
 * unchanged. The country is kept as a Country that carries only an id.
 */
package com.gallavio.client.configuration;

/**
 * Account details reported with the app info: subscriber id, phone number and country.
 */
public class AccountInfo {

    /**
     * Country keeps just the id string it was given. A null id is stored and returned as is.
     */
    public static class Country {
        private final String id;

        public Country(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private final String subscriberId;
    private final String phoneNumber;
    private final Country country;

    /**
     * No argument is checked, so null values pass through to the getters.
     */
    public AccountInfo(String subscriberId, String phoneNumber, Country country) {
        this.subscriberId = subscriberId;
        this.phoneNumber = phoneNumber;
        this.country = country;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Country getCountry() {
        return country;
    }
}
