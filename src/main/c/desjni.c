/*
 * libdesjni: the natives of com.android.recharge.DESJNILib (PBOC DES), on OpenSSL's DES.
 * Each returns 1 on success and 0 on failure (DES.java then returns null).
 *
 * CalcSingleMac  single-DES CBC MAC: IV = initData, data padded with 80 00.. (80 always added),
 *                mac[0..8) = the last block.
 * CalcTripleMac  the same chaining with single DES under the left key half and a final 3DES
 *                step on the last block (ISO 9797-1 MAC algorithm 3).
 * DesDiversify   out = 3DES(key, in) || 3DES(key, ~in): 8 bytes in, a 16-byte key, 16 bytes out.
 * TripleDes      type 0, mode 0: 3DES ECB encrypt of datalen bytes (a multiple of 8).
 * Keys of 8 bytes give single DES, 16 bytes 2-key 3DES (K1 K2 K1), 24 bytes 3-key 3DES.
 */
#include <jni.h>
#include <string.h>
#include <openssl/des.h>

typedef struct {
	DES_key_schedule k1, k2, k3;
} des3_keys;

static int set_keys(des3_keys *ks, const unsigned char *key, int keylen)
{
	DES_cblock b1, b2, b3;

	if (keylen != 8 && keylen != 16 && keylen != 24)
		return 0;
	memcpy(b1, key, 8);
	memcpy(b2, keylen >= 16 ? key + 8 : key, 8);
	memcpy(b3, keylen == 24 ? key + 16 : key, 8);
	DES_set_key_unchecked(&b1, &ks->k1);
	DES_set_key_unchecked(&b2, &ks->k2);
	DES_set_key_unchecked(&b3, &ks->k3);
	return 1;
}

static void des3_encrypt(des3_keys *ks, const unsigned char *in, unsigned char *out)
{
	DES_cblock i, o;

	memcpy(i, in, 8);
	DES_ecb3_encrypt(&i, &o, &ks->k1, &ks->k2, &ks->k3, DES_ENCRYPT);
	memcpy(out, o, 8);
}

/* the jbyteArray's bytes, or NULL when the array is shorter than len */
static jbyte *get_bytes(JNIEnv *env, jbyteArray a, jint len)
{
	if (a == NULL || len < 0 || (*env)->GetArrayLength(env, a) < len)
		return NULL;
	return (*env)->GetByteArrayElements(env, a, NULL);
}

/* CBC MAC; keylen 8: single DES throughout, 16/24: single DES with K1, 3DES on the last block */
static jint calc_mac(JNIEnv *env, jbyteArray key, jbyteArray initData, jint enDataLen,
		jbyteArray enData, jbyteArray mac, int triple)
{
	jint result = 0;
	jint keylen = key == NULL ? 0 : (*env)->GetArrayLength(env, key);
	jbyte *k = get_bytes(env, key, triple ? keylen : 8);
	jbyte *iv = get_bytes(env, initData, 8);
	jbyte *data = get_bytes(env, enData, enDataLen);
	des3_keys ks, single;
	unsigned char x[8], block[8];
	jint i, j, n;

	if (k != NULL && iv != NULL && data != NULL && mac != NULL && (*env)->GetArrayLength(env, mac) >= 8
			&& set_keys(&ks, (unsigned char *) k, triple ? keylen : 8)
			&& set_keys(&single, (unsigned char *) k, 8)) {
		memcpy(x, iv, 8);
		n = enDataLen / 8 + 1;	/* blocks after padding */
		for (i = 0; i < n; i++) {
			for (j = 0; j < 8; j++) {
				int p = i * 8 + j;
				block[j] = p < enDataLen ? (unsigned char) data[p] : (p == enDataLen ? 0x80 : 0x00);
				x[j] ^= block[j];
			}
			des3_encrypt(i == n - 1 ? &ks : &single, x, x);
		}
		(*env)->SetByteArrayRegion(env, mac, 0, 8, (jbyte *) x);
		result = 1;
	}

	if (k != NULL)
		(*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
	if (iv != NULL)
		(*env)->ReleaseByteArrayElements(env, initData, iv, JNI_ABORT);
	if (data != NULL)
		(*env)->ReleaseByteArrayElements(env, enData, data, JNI_ABORT);
	return result;
}

JNIEXPORT jint JNICALL Java_com_android_recharge_DESJNILib_CalcTripleMac(JNIEnv *env, jclass cls,
		jbyteArray key, jbyteArray initData, jint enDataLen, jbyteArray enData, jbyteArray mac)
{
	return calc_mac(env, key, initData, enDataLen, enData, mac, 1);
}

JNIEXPORT jint JNICALL Java_com_android_recharge_DESJNILib_CalcSingleMac(JNIEnv *env, jclass cls,
		jbyteArray key, jbyteArray initData, jint enDataLen, jbyteArray enData, jbyteArray mac)
{
	return calc_mac(env, key, initData, enDataLen, enData, mac, 0);
}

JNIEXPORT jint JNICALL Java_com_android_recharge_DESJNILib_DesDiversify(JNIEnv *env, jclass cls,
		jbyteArray in, jbyteArray out, jint datalen, jbyteArray key, jint keylen)
{
	jint result = 0;
	jbyte *d = get_bytes(env, in, datalen);
	jbyte *k = get_bytes(env, key, keylen);
	des3_keys ks;
	unsigned char buf[16], notin[8];
	int j;

	if (d != NULL && k != NULL && datalen == 8 && keylen == 16 && out != NULL
			&& (*env)->GetArrayLength(env, out) >= 16 && set_keys(&ks, (unsigned char *) k, 16)) {
		des3_encrypt(&ks, (unsigned char *) d, buf);
		for (j = 0; j < 8; j++)
			notin[j] = ~(unsigned char) d[j];
		des3_encrypt(&ks, notin, buf + 8);
		(*env)->SetByteArrayRegion(env, out, 0, 16, (jbyte *) buf);
		result = 1;
	}

	if (d != NULL)
		(*env)->ReleaseByteArrayElements(env, in, d, JNI_ABORT);
	if (k != NULL)
		(*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
	return result;
}

JNIEXPORT jint JNICALL Java_com_android_recharge_DESJNILib_TripleDes(JNIEnv *env, jclass cls,
		jbyte type, jbyte mode, jbyteArray in, jbyteArray out, jint datalen, jbyteArray key, jint keylen)
{
	jint result = 0;
	jbyte *d = get_bytes(env, in, datalen);
	jbyte *k = get_bytes(env, key, keylen);
	des3_keys ks;
	unsigned char block[8];
	jint i;

	if (type == 0 && mode == 0 && d != NULL && k != NULL && datalen % 8 == 0 && out != NULL
			&& (*env)->GetArrayLength(env, out) >= datalen && set_keys(&ks, (unsigned char *) k, keylen)) {
		for (i = 0; i < datalen; i += 8) {
			des3_encrypt(&ks, (unsigned char *) d + i, block);
			(*env)->SetByteArrayRegion(env, out, i, 8, (jbyte *) block);
		}
		result = 1;
	}

	if (d != NULL)
		(*env)->ReleaseByteArrayElements(env, in, d, JNI_ABORT);
	if (k != NULL)
		(*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
	return result;
}
