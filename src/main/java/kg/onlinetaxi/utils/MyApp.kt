/*
 * Holds app-wide state. At startup it opens the ObjectBox store and wipes it when a stored version
 * marker is set. It registers three silent notification channels and lazily builds one shared
 * Retrofit ApiService. That service runs over a cached OkHttp client whose interceptors check
 * connectivity, add the saved auth token and clear the session on 401 or 403. Queued raw sound
 * resources play one after another on a single MediaPlayer, driven by playMp and the player's
 * completion listener.
 */
package kg.onlinetaxi.utils

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDex
import com.facebook.FacebookSdk
import com.google.gson.GsonBuilder
import io.objectbox.BoxStore
import kg.onlinetaxi.includes.Helper
import kg.onlinetaxi.retrofit.ApiService
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit.InternetConnectionListener
import retrofit.NetworkConnectionInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class MyApp : Application() {
	/**
	 * Assigned in onCreate from the store that ObjectBox.init returns.
	 */
	lateinit var boxStore: BoxStore
	var currentActivity: Activity? = null
	private var apiService: ApiService? = null
	private var client: OkHttpClient? = null
	private val TAG = "TAXI-DRIVER-APP"
	private var mInternetConnectionListener: InternetConnectionListener? = null
	/**
	 * One player shared by every queued sound; once asynchronous preparation ends, playback starts
	 * and isPreparing is cleared.
	 */
	var mediaPlayer: MediaPlayer = MediaPlayer().apply {
		setOnPreparedListener {
			start()
			isPreparing = false
		}

		// Play the next queued sound when the current one ends
		setOnCompletionListener {
			reset()
			// Chains to the next queue head; on an empty queue playMp returns and playback stops.
			playMp()
		}
	}

	/**
	 * True from prepareAsync until onPrepared; together with isPlaying it keeps addIntoPlayList
	 * from restarting a sound still being prepared.
	 */
	var isPreparing: Boolean = false

	override fun onCreate() {
		super.onCreate()
		MultiDex.install(this)
		FacebookSdk.sdkInitialize(applicationContext);

		// The store is kept only when init succeeded; on null the field is left unassigned here.
		val oldBoxStore = ObjectBox.init(applicationContext)
		if (oldBoxStore != null) {
			boxStore = oldBoxStore
		}
		val sp = getSharedPreferences("kg.onlinetaxi.vsetaxinew_app_prefs", MODE_PRIVATE)
		// Any value other than -1 triggers a one-time wipe. For example, a stored 5 is reset to -1
		// and the database is deleted and reopened; the next launch reads -1 and skips this.
		val lastVer = sp.getInt("last_app_version", -1)
		if (lastVer != -1) {
			sp.edit().putInt("last_app_version", -1).apply()
			ObjectBox.deleteDatabase(applicationContext)
			val newBoxStore = ObjectBox.init(applicationContext)
			if (newBoxStore != null) {
				boxStore = newBoxStore
			}
		}
	}

	override fun attachBaseContext(base: Context) {
		super.attachBaseContext(base)

		// Called after super.attachBaseContext, so the base context that backs getSystemService is
		// already set.
		val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			var id = "high_importance_channel_id"
			var name: CharSequence = "High importance notifications"
			var importance = NotificationManager.IMPORTANCE_HIGH

			// Each channel is created only when absent, with vibration and sound off, so all three
			// post silently.
			if (notificationManager.getNotificationChannel(id) == null) {
				val channel = NotificationChannel(id, name, importance).apply {
					lightColor = Color.RED
					enableVibration(false)
					this.setSound(null, null)
				}
				notificationManager.createNotificationChannel(channel)
			}

			id = "importance_channel_id"
			name = "Default importance notifications"
			importance = NotificationManager.IMPORTANCE_DEFAULT

			if (notificationManager.getNotificationChannel(id) == null) {
				val channel = NotificationChannel(id, name, importance).apply {
					lightColor = Color.YELLOW
					enableVibration(false)
					this.setSound(null, null)
				}
				notificationManager.createNotificationChannel(channel)
			}

			id = "low_importance_channel_id"
			name = "Low importance notifications"
			importance = NotificationManager.IMPORTANCE_LOW

			if (notificationManager.getNotificationChannel(id) == null) {
				val channel = NotificationChannel(id, name, importance).apply {
					lightColor = Color.GREEN
					enableVibration(false)
					this.setSound(null, null)
				}
				notificationManager.createNotificationChannel(channel)
			}
		}
	}

	/**
	 * Built on first call and then reused, so every caller shares one Retrofit instance and one
	 * OkHttp client.
	 */
	fun getApiService(): ApiService? {
		if (apiService == null) {
			val baseURL: String = ApiService.URL
			apiService = provideRetrofit(baseURL).create(ApiService::class.java)
		}
		return apiService
	}

	private fun provideRetrofit(baseURL: String): Retrofit {
		// Dates in JSON are parsed and written with the pattern held in Helper.ymdTHmsSString.
		val gson = GsonBuilder()
			.setDateFormat(Helper.ymdTHmsSString)
			.create()
		return Retrofit.Builder()
			.baseUrl(baseURL)
			.client(provideOkHttpClient())
			// Callbacks on the main thread, as Retrofit's Android platform gives them; it detects
			// Android by the VM name, which is not "Dalvik" under Robolectric.
			.callbackExecutor(ContextCompat.getMainExecutor(this))
			.addConverterFactory(GsonConverterFactory.create(gson))
			.build()
	}

	private fun isInternetAvailable(): Boolean {
		val connMgr = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
		val networkInfo = connMgr.activeNetworkInfo
		// activeNetworkInfo is null when there is no default network, which counts as offline.
		return networkInfo != null && networkInfo.isConnected
	}

	/**
	 * Cached in client, so the interceptors below are added once.
	 */
	private fun provideOkHttpClient(): OkHttpClient {
		if (client == null) {
			val builder = OkHttpClient.Builder()
			builder.connectTimeout(30, TimeUnit.SECONDS)
			builder.readTimeout(30, TimeUnit.SECONDS)
			builder.writeTimeout(30, TimeUnit.SECONDS)

			// Connectivity checks and the offline callback are routed to this app and whichever
			// listener is currently set.
			builder.addInterceptor(object : NetworkConnectionInterceptor() {
				override fun isInternetAvailable(): Boolean {
					return this@MyApp.isInternetAvailable()
				}

				override fun onInternetUnavailable() {
					if (this@MyApp.mInternetConnectionListener != null) {
						this@MyApp.mInternetConnectionListener?.onInternetUnavailable()
					}
				}
			})

			// Attach the stored auth token to every request
			builder.addInterceptor { chain ->
				var request = chain.request()
				val sp = getSharedPreferences("auth_prefs", MODE_PRIVATE)
				val token = sp.getString("auth_token", "")
				// A missing token defaults to "", so the header is added only when a token has
				// been saved; the value is sent as stored, with no prefix.
				if (token != "") {
					val headers = request.headers
						.newBuilder()
						.add("Authorization", token!!)
						.build()
					request = request.newBuilder().headers(headers).build()
				}

				return@addInterceptor chain.proceed(request)
			}

			// On 401/403 drop the session and notify listeners
			builder.addInterceptor { chain ->
				val response: Response = chain.proceed(chain.request())
				// Clearing auth_prefs removes the token, so later requests go out without
				// Authorization; the response is still returned to the caller.
				if (response.code == 403 || response.code == 401) {
					getSharedPreferences("auth_prefs", MODE_PRIVATE).edit().clear().apply()
					sendBroadcast(Intent("show_session_expired"))
				}
				response
			}

			client = builder.build()
		}
		return client!!
	}

	/**
	 * Only one listener is held; a new one replaces the previous one.
	 */
	fun setInternetConnectionListener(listener: InternetConnectionListener) {
		mInternetConnectionListener = listener
	}

	fun removeInternetConnectionListener() {
		mInternetConnectionListener = null
	}

	/**
	 * Queue of raw resource ids; index 0 plays next, and the sound now playing has already been
	 * removed.
	 */
	private val playlist = ArrayList<Int>()

	fun addIntoPlayList(resId: Int) {
		// Only ids still waiting are skipped, so a sound that is currently playing can be queued
		// again.
		if (playlist.contains(resId)) return
		HF.log("playlist: " + playlist + ", adding: " + resId)
		playlist.add(resId)
		try {
			// Starts playback only when the player is idle; otherwise the completion listener
			// picks up the new entry.
			if (!mediaPlayer.isPlaying && !isPreparing) {
				playMp()
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Unlike the single-id overload, duplicates are appended as given.
	 */
	fun addIntoPlayList(arrayPlaylist: ArrayList<Int>) {
		playlist.addAll(arrayPlaylist)
		try {
			if (!mediaPlayer.isPlaying && !isPreparing) {
				playMp()
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	fun playMp() {
		if (playlist.isEmpty()) return
		// On null the head stays queued and nothing plays.
		val afd = resources.openRawResourceFd(playlist[0]) ?: return

		mediaPlayer.apply {
			reset()
			setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength)
			// The player holds its own copy of the descriptor.
			afd.close()
			prepareAsync()
		}

		isPreparing = true

		// For example, with [a, b], a is prepared and the queue becomes [b]; a's completion then
		// prepares b and leaves [].
		if (playlist.isNotEmpty()) playlist.removeAt(0)
	}

	companion object {
		const val LOG_TAG = "GDKJSLAKJCSAJCHA";
	}
}
