/*
 * Reads a migration code that another app exposes through its content provider and returns it to
 * JavaScript through a promise. Only the first row is used. A missing provider, a denied
 * permission, missing required columns or an expired code all resolve to null, and only unexpected
 * errors reject.
 */
package com.lorridor

import android.database.Cursor
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class MigrationCodeReaderModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val AUTHORITY = "net.betasy.client.migration.provider"
        private const val PATH_MIGRATION_CODE = "migration_code"
        private const val COLUMN_CODE = "code"
        private const val COLUMN_EMAIL = "email"
        private const val COLUMN_EXPIRES_AT = "expires_at"
        private const val COLUMN_CREATED_AT = "created_at"
    }

    override fun getName(): String {
        return "MigrationCodeReader"
    }

    @ReactMethod
    fun getMigrationCodeFromOldApp(promise: Promise) {
        try {
            val contentResolver = reactApplicationContext.contentResolver

            val uri = Uri.parse("content://$AUTHORITY/$PATH_MIGRATION_CODE")

            val cursor: Cursor? = contentResolver.query(
                uri,
                arrayOf(COLUMN_CODE, COLUMN_EMAIL, COLUMN_EXPIRES_AT, COLUMN_CREATED_AT),
                null,
                null,
                null
            )

            // A null cursor means the query could not be served, for example when no app provides
            // this authority, so it is treated as having no code.
            if (cursor == null) {
                promise.resolve(null)
                return
            }

            // use closes the cursor on every path, including the early returns inside it.
            cursor.use {
                if (it.moveToFirst()) {
                    val codeIndex = it.getColumnIndex(COLUMN_CODE)
                    val emailIndex = it.getColumnIndex(COLUMN_EMAIL)
                    val expiresAtIndex = it.getColumnIndex(COLUMN_EXPIRES_AT)
                    val createdAtIndex = it.getColumnIndex(COLUMN_CREATED_AT)

                    // The code, email and expires_at columns are required, while created_at falls
                    // back to 0 when it is absent.
                    if (codeIndex >= 0 && emailIndex >= 0 && expiresAtIndex >= 0) {
                        val code = it.getString(codeIndex)
                        val email = it.getString(emailIndex)
                        val expiresAt = it.getLong(expiresAtIndex)
                        val createdAt = if (createdAtIndex >= 0) it.getLong(createdAtIndex) else 0L

                        // expires_at is compared with epoch milliseconds. For example, expiresAt
                        // 1000 with now at 1001 counts as expired, but now equal to expiresAt
                        // still passes.
                        if (System.currentTimeMillis() > expiresAt) {
                            promise.resolve(null)
                            return
                        }

                        val result: WritableMap = Arguments.createMap()
                        result.putString("code", code)
                        result.putString("email", email)
                        // Longs cross the bridge as doubles, which hold millisecond timestamps
                        // exactly up to 2^53.
                        result.putDouble("expiresAt", expiresAt.toDouble())
                        result.putDouble("createdAt", createdAt.toDouble())
                        promise.resolve(result)
                        return
                    }
                }
            }

            promise.resolve(null)
        } catch (e: SecurityException) {
            promise.resolve(null)
        } catch (e: Exception) {
            // Any other failure rejects with MIGRATION_CODE_READ_ERROR and the exception's
            // message.
            promise.reject("MIGRATION_CODE_READ_ERROR", "Failed to read migration code: ${e.message}", e)
        }
    }
}
