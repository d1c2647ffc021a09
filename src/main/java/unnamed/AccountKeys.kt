/*
 * Reads the account key string resource; a null context gives a null key.
 */
package unnamed

import android.content.Context
import com.welsanor.frsipmobile.scchk.R

/**
 * The key of the account whose alarms are shown, from the app's settings.
 */
object AccountKeys {
    fun getAccountKey(context: Context?): String? = context?.getString(R.string.account_key)
}
