/*
 * Mutable description of a screen or notification to show, built only through
 * NavigationRequestFactory because the constructor is private. Setters return this so calls chain.
 * Besides fixed fields, it carries a map of extras. The typed getters return an extra only when it
 * is stored under that key with the matching type, and null otherwise.
 */
package com.gallavio.client.controller;

import android.graphics.Bitmap;

import com.gallavio.domain.service.notification.ChannelIdProvider;

import java.io.Serializable;
import java.util.HashMap;

public class NavigationRequest {

    private int code;
    private int index;
    private String title;
    private String subtitle;
    private String message;
    private int order;
    /**
     * Requests are cancellable unless setCancellable(false) is called, and non-modal unless
     * setModal(true) is called.
     */
    private boolean cancellable = true;
    private Object payload;
    private boolean modal = false;
    /**
     * This class never sets the field to null, so the null checks in the getters and put methods
     * do not trigger on factory-built instances.
     */
    private HashMap<String, Object> extras = new HashMap<>();
    private Class targetClass;
    private Bitmap icon = null;
    private ChannelIdProvider.Channel channel;


    public NavigationRequest setOrder(int order){
        this.order = order;
        return this;
    }

    public NavigationRequest setCode(int code) {
        this.code = code;
        return this;
    }

    public NavigationRequest setModal(boolean modal){
        this.modal = modal;
        return this;
    }

    public NavigationRequest setMessage(String message){
        this.message = message;
        return this;
    }

    public NavigationRequest setCancellable(boolean cancellable){
        this.cancellable = cancellable;
        return this;
    }

    public NavigationRequest setIndex(int index){
        this.index = index;
        return this;
    }

    public NavigationRequest setPayload(Object payload){
        this.payload = payload;
        return this;
    }

    public NavigationRequest setTitle(String title){
        this.title = title;
        return this;
    }

    public NavigationRequest setSubtitle(String subtitle){
        this.subtitle = subtitle;
        return this;
    }

    /**
     * Merges into the existing map instead of replacing it, so keys from earlier calls survive
     * unless overwritten. A null argument adds nothing.
     */
    public NavigationRequest addExtras(HashMap<String, Object> extras){
        if(extras == null) extras = new HashMap<>();

        this.extras.putAll(extras);
        return this;
    }

    public Class getTargetClass(){
        return targetClass;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public ChannelIdProvider.Channel getChannel(){
        return channel;
    }

    /**
     * Type-checked lookup: an Integer stored under key gives null here rather than a
     * ClassCastException, and so does a key mapped to null.
     */
    public Boolean getBooleanExtra(String key){
        if(extras != null && extras.containsKey(key) && extras.get(key) instanceof Boolean){
            return (Boolean)extras.get(key);
        }else{
            return null;
        }
    }

    public Integer getIntegerExtra(String key){
        if(extras != null && extras.containsKey(key) && extras.get(key) instanceof Integer){
            return (Integer)extras.get(key);
        }else{
            return null;
        }
    }

    public Long getLongExtra(String key){
        if(extras != null && extras.containsKey(key) && extras.get(key) instanceof Long) {
            return (Long) extras.get(key);
        }else{
            return null;
        }
    }

    /**
     * Any Serializable value matches, so Strings, Booleans, Integers and Longs stored through the
     * other put methods are also returned here.
     */
    public Serializable getSerializableExtra(String key){
        if(extras != null && extras.containsKey(key) && extras.get(key) instanceof Serializable) {
            return (Serializable) extras.get(key);
        }else{
            return null;
        }
    }

    public String getStringExtra(String key){
        if(extras != null && extras.containsKey(key) && extras.get(key) instanceof String) {
            return (String) extras.get(key);
        }else{
            return null;
        }
    }

    /**
     * Returns the live map, not a copy, so changes made through it are seen by the typed getters.
     */
    public HashMap<String, Object> getExtras(){
        return extras;
    }

    public int getOrder(){
        return order;
    }

    public int getCode() {
        return code;
    }

    public boolean isModal(){
        return modal;
    }

    public String getMessage(){
        return message;
    }

    public int getIndex(){
        return index;
    }

    public Object getPayload(){
        return payload;
    }

    public String getTitle(){
        return title;
    }

    public String getSubtitle(){
        return subtitle;
    }

    public boolean isCancellable(){
        return cancellable;
    }

    public NavigationRequest setTargetClass(Class targetClass) {
        this.targetClass = targetClass;
        return this;
    }

    public NavigationRequest setIcon(Bitmap icon) {
        this.icon = icon;
        return this;
    }

    public NavigationRequest setChannel(ChannelIdProvider.Channel channel) {
        this.channel = channel;
        return this;
    }

    /**
     * Each put method overwrites any value already under the key, whatever its type. They accept
     * null values, which the typed getters then report as absent.
     */
    public NavigationRequest putSerializableExtra(String key, Serializable value){
        if (this.extras == null) this.extras = new HashMap<>();
        this.extras.put(key, value);
        return this;
    }

    public NavigationRequest putBooleanExtra(String key, Boolean value){
        if (this.extras == null) this.extras = new HashMap<>();
        this.extras.put(key, value);
        return this;
    }

    public NavigationRequest putIntegerExtra(String key, Integer value){
        if (this.extras == null) this.extras = new HashMap<>();
        this.extras.put(key, value);
        return this;
    }

    public NavigationRequest putLongExtra(String key, Long value){
        if (this.extras == null) this.extras = new HashMap<>();
        this.extras.put(key, value);
        return this;
    }

    public NavigationRequest putStringExtra(String key, String value){
        if (this.extras == null) this.extras = new HashMap<>();
        this.extras.put(key, value);
        return this;
    }

    /**
     * Private, so requests are created through NavigationRequestFactory.
     */
    private NavigationRequest(){

    }

    public static class NavigationRequestFactory{
        /**
         * Applies the arguments through the chained setters. Target class, icon, channel, modal
         * and cancellable keep their field defaults.
         */
        public static NavigationRequest create(int code, int index, String title, String subtitle, String message,
                                               int order, Object payload, HashMap<String, Object> extras){
            return new NavigationRequest()
                    .setCode(code)
                    .setIndex(index)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setMessage(message)
                    .setOrder(order)
                    .setPayload(payload)
                    .addExtras(extras);
        }

        public static NavigationRequest createDefault(int code, int index, String title, String subtitle, String message,
                                               Object payload){
            // Uses order 0 and no extras: createDefault(5, 1, t, s, m, p) builds the same request
            // as create(5, 1, t, s, m, 0, p, null).
            return create(code, index, title, subtitle,message, 0, payload, null);
        }
    }
}
