package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (a Google push service that
 * Robolectric lacks): hands out a push token made once per process and accepts topic
 * subscriptions; no push message ever arrives through it.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = "stand-in-push-token-" + UUID.randomUUID();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return new Task<>(null);
    }
}
