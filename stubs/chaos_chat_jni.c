/*
 * Stand-in for the native chaos_chat_jni library and the chat server behind it: no crypto and no
 * network. It holds only syncNow, the one native the app calls. The server's queue is a plain
 * text file named by the environment variable CHAOS_CHAT_INBOX, one incoming message a line as
 * sender<TAB>text. syncNow(max) takes up to max lines off the top of that file, leaves the rest
 * in it, and returns the header SYNC<TAB>count<TAB>title<TAB>body: title is the sender of the
 * last message taken, body its text when exactly one was taken, else empty.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_com_quadelix_chat_ChaosChatNative_syncNow(JNIEnv *env, jclass cls, jint maxMessages)
{
    const char *path = getenv("CHAOS_CHAT_INBOX");
    FILE *file = path ? fopen(path, "rb") : NULL;
    char *data = calloc(1, 1), *pos, *last = NULL, *end, *tab;
    const char *title = "", *body = "";
    long size = 0;
    int count = 0;

    if (file) {
        fseek(file, 0, SEEK_END);
        size = ftell(file);
        rewind(file);
        free(data);
        data = calloc(size + 1, 1);
        size = (long) fread(data, 1, size, file);
        fclose(file);
    }

    pos = data;
    while (count < maxMessages && pos < data + size) {
        last = pos;
        end = strchr(pos, '\n');
        if (end) {
            *end = '\0';
            pos = end + 1;
        } else {
            pos = data + size;
        }
        count++;
    }

    if (count > 0 && (file = fopen(path, "wb")) != NULL) {
        fwrite(pos, 1, data + size - pos, file);
        fclose(file);
    }

    if (last) {
        tab = strchr(last, '\t');
        if (tab) {
            *tab = '\0';
            body = tab + 1;
        }
        title = last;
    }
    if (count != 1) {
        body = "";
    }

    size_t length = strlen(title) + strlen(body) + 32;
    char *header = malloc(length);
    snprintf(header, length, "SYNC\t%d\t%s\t%s", count, title, body);
    jstring result = (*env)->NewStringUTF(env, header);
    free(header);
    free(data);
    return result;
}
