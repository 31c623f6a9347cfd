/*
 * Keeps one device token encrypted at rest. save encrypts it with AES-GCM under a key held in the
 * Android keystore, then writes the IV and ciphertext as Base64 into private shared preferences.
 * load reverses those steps, and clear removes both the stored values and the key. The key is
 * created lazily by whichever of save or load runs first. Failures are logged by exception class
 * name only, and callers get false or null instead of an exception.
 */
package com.sytetro.trac

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** 设备 token 加密存储。
 *
 *  存储形式（`sytetro_token` SharedPrefs）：
 *    - iv      Base64（GCM IV）
 *    - cipher  Base64（AES-256-GCM ciphertext + tag）
 *
 *  密钥存于 AndroidKeyStore（alias: `sytetro_device_token_key`），不可导出。
 *  加密或解密失败时只记录日志，不回退为明文存储。
 */
object TokenStore {
    private const val PREFS = "sytetro_token"
    private const val KEY_ALIAS = "sytetro_device_token_key"
    private const val K_IV = "iv"
    private const val K_CIPHER = "cipher"
    private const val TAG = "SyteTro"

    /**
     * The AndroidKeyStore must be loaded, with a null parameter, before it can be queried. A fresh
     * instance is obtained on every call.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun getOrCreateKey(): SecretKey {
        val ks = keyStore()
        (ks.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // The key is restricted to GCM with no padding, so it accepts only the "AES/GCM/NoPadding"
        // transformation used in save and load.
        kg.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return kg.generateKey()
    }

    /** 加密保存 token。返回 true 表示保存成功。 */
    fun save(context: Context, token: String): Boolean {
        return try {
            val key = getOrCreateKey()
            // No IV is passed in, so the provider generates a fresh one. It is read back through
            // cipher.iv and must be stored next to the ciphertext.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").also { it.init(Cipher.ENCRYPT_MODE, key) }
            val ct = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(K_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString(K_CIPHER, Base64.encodeToString(ct, Base64.NO_WRAP))
                .apply()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Token 加密保存失败: ${e.javaClass.simpleName}")
            false
        }
    }

    /** 解密取出 token。返回 null 表示数据不存在或解密失败（调用方可以认为未登录）。 */
    fun load(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Both values must be present. If either is missing, there is no token.
        val ivStr = prefs.getString(K_IV, null) ?: return null
        val ctStr = prefs.getString(K_CIPHER, null) ?: return null
        return try {
            // If the key is missing while stored values remain, a new key is created here.
            // Decryption then fails the tag check, and load returns null.
            val key = getOrCreateKey()
            val iv = Base64.decode(ivStr, Base64.NO_WRAP)
            val ct = Base64.decode(ctStr, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").also {
                // The 128-bit tag length must match the tag that encryption appended to the
                // ciphertext.
                it.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            }
            // doFinal verifies the GCM tag. Altered or mismatched data throws, and the catch below
            // turns that into null.
            String(cipher.doFinal(ct), Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Token 解密失败: ${e.javaClass.simpleName}")
            null
        }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        // The preferences are cleared even if deleting the key fails. In that case the key
        // survives and the next save reuses it.
        runCatching { keyStore().deleteEntry(KEY_ALIAS) }
            .onFailure { Log.w(TAG, "删除密钥失败: ${it.message}") }
    }
}
