package com.daldevel.bodyretouch.photo.event;

public class Events {

    /**
     * Event with no payload; both gallery fragments reload when they receive one.
     */
    public static class RefreshEvent {
    }
}
