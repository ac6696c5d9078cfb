/*
 * Declares seven no-argument state notifications: sharing, shared, pushing, pushed, pulling,
 * pulled and failed.
 */
package it.dordalix.booktab.interfaces;

public interface VirtualClassCloudInterface {
    void sendStatePushing();
    void sendStateShared();
    void sendStatePushed();
    void sendStatePulling();
    void sendStatePulled();
    void sendStateFailed();
    void sendStateSharing();
}
