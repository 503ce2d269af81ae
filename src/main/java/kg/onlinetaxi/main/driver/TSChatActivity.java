/*
 * Shows a support chat whose history lives in an ObjectBox box of Message rows. onStart subscribes
 * to a query over all messages, and each result it publishes is posted to the UI thread as a
 * loadChats call. loadChats rebuilds mListMessages from the box in siteId order, marks unread rows
 * read and refreshes MyAdapter, which renders the same list object. Sending posts the text to the
 * API service, and only a successful reply stores a Message, whose put makes the subscription
 * reload the list. readSent lets a read receipt for the newest item go out at most once between
 * onPause calls, from either onResume or loadChats.
 */
package kg.onlinetaxi.main.driver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.objectbox.Box;
import io.objectbox.reactive.DataObserver;
import io.objectbox.reactive.DataSubscription;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kg.onlinetaxi.R;
import kg.onlinetaxi.db.Message;
import kg.onlinetaxi.db.Message_;
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse;
import kg.onlinetaxi.retrofit.objects.MessageSentResponse;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TSChatActivity extends AppCompatActivity {

	private MyAdapter mAdapter;
	private ListView mListView;
	private LinearLayout mLayoutProgress;
	private LinearLayout mRootview;
	private EditText editText;
	private Context mContext = this;
	/**
	 * The adapter is given this same ArrayList instance, so clearing or adding here changes what
	 * the ListView shows after notifyDataSetChanged.
	 */
	private ArrayList<Item> mListMessages = new ArrayList<>();
	/**
	 * Uses the default locale, so 5 March at 14:07 prints as "5 Mar, 14:07" in an English locale.
	 */
	private SimpleDateFormat mDateFormatOut = new SimpleDateFormat("d MMM, HH:mm");
	private SharedPreferences mPrefs;
	private String mLastChatMsgIdSent = "";

	private IntentFilter mIntentFilter = new IntentFilter("new_message");
	/**
	 * Set when a read receipt is requested and cleared in onPause, so each return to the
	 * foreground can send one more.
	 */
	private boolean readSent = false;

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null) {
				return;
			}
			intent.getAction();
		}
	};

	/**
	 * Created in onStart and cancelled in onStop, so updates only arrive while the activity is
	 * started.
	 */
	private DataSubscription subscription;
	Box<Message> messageBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_tech_support_chat);
		setSupportActionBar((Toolbar) findViewById(kg.onlinetaxi.vsetaxinew.R.id.toolbar));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Must be assigned before the transaction below and before onStart, which both query this
		// box.
		messageBox = ((MyApp) getApplication()).boxStore.boxFor(Message.class);
		// mark every stored unread message as read
		((MyApp) getApplication()).boxStore.runInTx(new Runnable() {
			@Override
			public void run() {
				List<Message> unReads = messageBox.query().equal(Message_.read, false).build().find();
				for (Message message : unReads) {
					message.read = true;
				}
				// All rows are written back in one put inside the transaction, rather than one put
				// per row.
				messageBox.put(unReads);
			}
		});

		initView();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;

		// Always-scroll transcript mode with stacking from the bottom keeps the newest row in view
		// as items are added, including the local echo from onSendClicked.
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mListView.setStackFromBottom(true);

		mAdapter = new MyAdapter(mListMessages, mContext);
		mListView.setAdapter(mAdapter);

		mPrefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	private void showLoading() {
		mLayoutProgress.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		editText.setEnabled(false);
	}

	private void hideLoading() {
		mLayoutProgress.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		editText.setEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		clearNotifications();
		// If the list is still empty here, the same check at the end of loadChats sends the
		// receipt once data arrives.
		if (!readSent && !mListMessages.isEmpty()) {
			readSent = true;
			// The last item is normally the highest siteId. If it is an unsent local echo, its id
			// is 0, httpSetRead sends nothing, and readSent still stays true until the next pause.
			httpSetRead(mListMessages.get(mListMessages.size() - 1).id);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Subscribed here because onStop cancels it, so the list keeps updating after a return.
		// Observer callbacks may arrive off the main thread. loadChats touches the adapter and
		// views, so it is posted to the UI thread.
		subscription = messageBox.query().build().subscribe().observer(new DataObserver<List<Message>>() {
			@Override
			public void onData(final List<Message> data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.e(MyApp.LOG_TAG, "messageBox.query().build().subscribe() -> onData");
						loadChats(data);
					}
				});
			}
		});
		try {
			registerReceiver(mMessageReceiver, mIntentFilter);
		} catch (Exception ignored) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mRootview.getWindowToken(), 0);
		Intent intent = new Intent("chat_activity_close");
		intent.putExtra("user_id", 0);
		sendBroadcast(intent);
		// Clearing the flag here lets the next onResume or reload send a receipt for whatever is
		// then newest.
		readSent = false;
	}

	@Override
	protected void onStop() {
		// The null and cancelled checks cover a stop without a matching subscription and avoid
		// cancelling twice.
		if (subscription != null && !subscription.isCanceled()) {
			subscription.cancel();
		}
		// Unregistering a receiver that is not registered throws, for example if registration in
		// onStart failed, so the exception is swallowed.
		try {
			unregisterReceiver(mMessageReceiver);
		} catch (Exception ignored) {
		}
		super.onStop();
	}

	private void httpSendMessage(final String msg) {
		Call<MessageSentResponse> call = ((MyApp) getApplication()).getApiService().sendMessage(msg);
		call.enqueue(new Callback<MessageSentResponse>() {

			@Override
			public void onResponse(Call<MessageSentResponse> call, Response<MessageSentResponse> response) {
				// The new Message gets the server's id and the sent text. Its put triggers the
				// subscription, and the reload replaces the local echo with the stored row. If the
				// reply is not a success, nothing is stored and the echo stays until the next
				// reload.
				if (response.isSuccessful() && response.body().getSuccess()) {
					Message message = new Message(response.body().getId(), msg, false, new Date(), true);
					messageBox.put(message);
				}
			}

			@Override
			public void onFailure(Call<MessageSentResponse> call, Throwable t) {
				// On a transport failure, the throwable's message is shown and the local echo
				// remains in the list.
				HF.showToast(mContext, t.getMessage());
			}

		});
	}

	private void httpSetRead(long id) {
		// An id of 0 comes from a local echo item, so no receipt is requested for it.
		if (id == 0) {
			return;
		}
		// The receipt sends the id narrowed to an int.
		Call<DefaultApiResponse> call = ((MyApp) getApplication()).getApiService().setRead((int) id);
		call.enqueue(new Callback<DefaultApiResponse>() {

			@Override
			public void onResponse(Call<DefaultApiResponse> call, Response<DefaultApiResponse> response) {
				HF.showDebugToast(mContext, "onResponse(Call<DefaultApiResponse> call");
				if (response.isSuccessful() && response.body().getSuccess()) {
				}
			}

			@Override
			public void onFailure(Call<DefaultApiResponse> call, Throwable t) {
				HF.showDebugToast(mContext, t.getMessage());
			}

		});
	}

	private void loadChats(List<Message> data) {

		// The posted callback can run after finishing has begun, so the rebuild is skipped then.
		if (isFinishing()) {
			return;
		}

		// The data list from the observer is not used. The list is re-queried in siteId order
		// inside a transaction, so the read flags and the rebuilt items come from one consistent
		// view.
		mListMessages.clear();

		messageBox.getStore().runInTx(new Runnable() {
			@Override
			public void run() {
				for (Message m : messageBox.query().order(Message_.siteId).build().find()) {
					// Admin messages render as IN and all others as OUT. The item id is the server
					// siteId.
					mListMessages.add(new Item(m.message, m.createdAt.getTime(), m.fromAdmin ? "IN" : "OUT", m.siteId));
					if (!m.read) {
						m.read = true;
						// These puts can fire the subscription once more. That reload finds
						// nothing unread and puts nothing, so the cycle ends.
						messageBox.put(m);
					}
				}
			}
		});
		mAdapter.notifyDataSetChanged();
		if (!readSent && !mListMessages.isEmpty()) {
			readSent = true;
			httpSetRead(mListMessages.get(mListMessages.size() - 1).id);
		}
	}

	public void onSendClicked(View view) {
		// Trimming means input made only of whitespace is ignored and not sent.
		String msg = editText.getText().toString().trim();
		if (msg.isEmpty()) {
			return;
		}
		editText.setText("");
		// A local echo with the current time and id 0 is shown at once, before the server replies.
		mListMessages.add(new Item(msg, System.currentTimeMillis(), "OUT", 0));
		mAdapter.notifyDataSetChanged();
		httpSendMessage(msg);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Home finishes the activity but still falls through to the superclass handling.
		return super.onOptionsItemSelected(item);
	}

	private void initView() {

		mListView = (ListView) findViewById(R.id.listview);
		mLayoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
		mRootview = (LinearLayout) findViewById(R.id.rootview);
		editText = (EditText) findViewById(R.id.main_activity_chat_bottom_message_edittext);
	}

	public class Item {
		public String text;
		public String date;
		public String direction;
		public long id;

		public Item(String text, long unixTime, String direction, long id) {
			this.text = text;
			date = mDateFormatOut.format(new Date(unixTime));
			this.direction = direction;
			this.id = id;
		}
	}

	public class MyAdapter extends BaseAdapter {

		private ArrayList<Item> mItems;
		private LayoutInflater mInflater;
		/**
		 * A single holder field is reassigned on every getView call, either freshly built or taken
		 * from the recycled view's tag.
		 */
		private ViewHolder holder;

		public MyAdapter(ArrayList<Item> items, Context context) {
			mItems = items;
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int i) {
			return mItems.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Row ids are just positions, because items carry no stable id until the server
			// assigns one.
			return i;
		}

		@Override
		public boolean isEnabled(int position) {
			// Returning false makes every row non-clickable and non-selectable.
			return false;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A null view means nothing can be recycled, so the row is inflated and its child
			// views are cached in the tag.
			if (view == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.it_chat_msg, viewGroup, false);
				holder.layoutIn = (LinearLayout) view.findViewById(R.id.layout_msg_in);
				holder.layoutOut = (LinearLayout) view.findViewById(R.id.layout_msg_out);
				holder.textInDate = (TextView) view.findViewById(R.id.text_in_date);
				holder.textInMsg = (TextView) view.findViewById(R.id.text_in_msg);
				holder.textOutDate = (TextView) view.findViewById(R.id.text_out_date);
				holder.textOutMsg = (TextView) view.findViewById(R.id.text_out_msg);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			Item item = mItems.get(i);

			// Any direction other than "IN" renders as outgoing. Both layouts are set on every
			// call because a recycled row keeps the visibility it had last time.
			if (item.direction.equals("IN")) {
				holder.layoutOut.setVisibility(View.GONE);
				holder.layoutIn.setVisibility(View.VISIBLE);
				holder.textInMsg.setText(item.text);
				holder.textInDate.setText(item.date);
			} else {
				holder.layoutOut.setVisibility(View.VISIBLE);
				holder.layoutIn.setVisibility(View.GONE);
				holder.textOutMsg.setText(item.text);
				holder.textOutDate.setText(item.date);
			}

			return view;
		}

		public class ViewHolder {
			LinearLayout layoutIn;
			LinearLayout layoutOut;
			ImageView imageMsgStatus;
			TextView textInDate;
			TextView textInMsg;
			TextView textOutDate;
			TextView textOutMsg;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void clearNotifications() {
		// The handler is created on the calling thread's looper, which is the UI thread from
		// onResume. After 100 ms it cancels every notification this app has posted.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				NotificationManager nMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nMgr != null) {
					nMgr.cancelAll();
				}
			}
		}, 100);
	}

}
