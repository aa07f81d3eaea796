/*
 * Declares the Java side of a JNI bridge. Every method is a static native entry point resolved
 * against the chaos_chat_jni library, passing strings and byte arrays in and getting strings or
 * byte arrays back, so callers reach the native layer without holding any Java object.
 */
package com.quadelix.chat;

public final class ChaosChatNative {
    static {
        System.loadLibrary("chaos_chat_jni");
    }

    private ChaosChatNative() {}

    public static native String registerAccount(String username, String password, byte[] salt, String deviceId, String apiBaseUrl, String deviceName, String displayName);

    public static native String loginAccount(String username, String password, byte[] salt, String deviceId, String deviceName);

    public static native String unlockExisting(String username, String password, byte[] salt, String deviceId);

    public static native String deleteAccountPermanently(String apiBaseUrl);

    public static native byte[] exportBackupChaos(String backupPassword);

    public static native String importBackupChaos(
        String username,
        String backupPassword,
        byte[] salt,
        byte[] blob,
        String displayName,
        String avatarPng
    );

    public static native String searchDirectory(String query);

    public static native String startChatWithUser(String username);

    public static native String sendText(String peerUsername, String message);

    public static native String sendFileBytes(String peerUsername, String fileName, byte[] bytes);

    public static native String sendVoicePcmBytes(String peerUsername, byte[] pcmBytes);

    public static native byte[] decodeVoicePcm16Le(String voiceSourceRef);

    public static native String syncNow(int maxMessages);

    public static native byte[] getMyQrModules();

    public static native byte[] explicitExtractAttachment(String messageId);

    public static native void lockAndZeroize();
}
