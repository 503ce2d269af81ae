/*
 * Holds one process-wide ObjectBox store, which can be opened with the application context, wiped
 * and reopened.
 */
package kg.onlinetaxi.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import io.objectbox.BoxStore
import kg.onlinetaxi.db.MyObjectBox

object ObjectBox {

	lateinit var boxStore: BoxStore

	fun init(context: Context): BoxStore? {
		try {
			boxStore = MyObjectBox.builder()
				.androidContext(context.applicationContext)
				.build()
		} catch (e: LinkageError) {
			// Native library failed to load: send the user to the home screen
			val intent = Intent(Intent.ACTION_MAIN)
			// If the native library fails to load, the home screen is opened and null returned,
			// leaving boxStore unchanged.
			intent.addCategory(Intent.CATEGORY_HOME)
			intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
			ContextCompat.startActivity(context, intent, null)
			return null
		}

		return boxStore
	}

	fun deleteDatabase(context: Context) {
		// Files are deleted only from a closed store, and init then opens a fresh, empty one.
		if (!boxStore.isClosed) boxStore.close()
		boxStore.deleteAllFiles()
		init(context)
	}
}
