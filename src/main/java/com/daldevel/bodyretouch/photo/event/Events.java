package com.daldevel.bodyretouch.photo.event;

public class Events {

    /**
     * Event with no payload; MyGalleryFragment reloads its photo groups when it receives one.
     */
    public static class RefreshEvent {
    }
}
