/*
 * Stand-in for the vendor's native library libsprotocol (used by com.tornero.biz.biznet.BizNet).
 * It is not the vendor's protocol: BizNetGenData packs its arguments into a small packet that the
 * camera stand-in com.wanshi.player.BizPlayer (BizNetAppPush) reads back:
 *
 *   offset  0  int32 subMajor     (all int32 little-endian)
 *   offset  4  int32 subMinor
 *   offset  8  int32 srcModule
 *   offset 12  int32 dstModule
 *   offset 16  int32 length of the data that follows
 *   offset 20  the data bytes
 *
 * The length written is dataLen, kept within 0 and the size of the data array (0 for null data).
 */
#include <jni.h>

#define HEADER_SIZE 20

static void put_int32(jbyte *p, jint v)
{
    unsigned int u = (unsigned int) v;
    p[0] = (jbyte) (u & 0xff);
    p[1] = (jbyte) ((u >> 8) & 0xff);
    p[2] = (jbyte) ((u >> 16) & 0xff);
    p[3] = (jbyte) ((u >> 24) & 0xff);
}

JNIEXPORT jbyteArray JNICALL Java_com_tornero_biz_biznet_BizNet_BizNetGenData(JNIEnv *env, jclass cls,
        jint subMajor, jint subMinor, jint srcModule, jint dstModule, jint dataLen, jbyteArray data)
{
    jint len = 0;
    jbyte header[HEADER_SIZE];
    jbyteArray packet;
    (void) cls;

    if (data != NULL && dataLen > 0) {
        jint size = (*env)->GetArrayLength(env, data);
        len = dataLen < size ? dataLen : size;
    }
    packet = (*env)->NewByteArray(env, HEADER_SIZE + len);
    if (packet == NULL) {
        return NULL; /* OutOfMemoryError is pending */
    }
    put_int32(header, subMajor);
    put_int32(header + 4, subMinor);
    put_int32(header + 8, srcModule);
    put_int32(header + 12, dstModule);
    put_int32(header + 16, len);
    (*env)->SetByteArrayRegion(env, packet, 0, HEADER_SIZE, header);
    if (len > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        if (bytes == NULL) {
            return NULL;
        }
        (*env)->SetByteArrayRegion(env, packet, HEADER_SIZE, len, bytes);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    return packet;
}
