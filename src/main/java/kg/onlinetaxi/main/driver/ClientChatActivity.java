package kg.onlinetaxi.main.driver;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.objectbox.Box;
import io.objectbox.query.Query;
import io.objectbox.reactive.DataObserver;
import io.objectbox.reactive.DataSubscription;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kg.onlinetaxi.R;
import kg.onlinetaxi.db.ClientMessage;
import kg.onlinetaxi.db.ClientMessage_;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse;
import kg.onlinetaxi.retrofit.objects.MessageSentResponse;
import kg.onlinetaxi.utils.HF;
import kg.onlinetaxi.utils.MyApp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Chat with the passenger of the stored order (offered by OrderAcceptActivity / InPlaceActivity
 * for user_type "1"/"2"). The list mirrors the ClientMessage box, which the service fills from
 * the websocket (action 21) and the order-status poll; the box holds only the current order's chat
 * (HF.clearSavedOrder empties it). Listed messages are marked read locally, and the server is told
 * the newest incoming id once per resume.
 */
public class ClientChatActivity extends MyAppCompatActivity {

    /** mtype of a passenger's message; anything else is the driver's own. */
    private static final String TO_DRIVER = "to_driver";
    /** mtype stored for a message the driver sent. */
    private static final String TO_CLIENT = "to_client";

    private final ArrayList<Item> mItems = new ArrayList<>();
    private final SimpleDateFormat mDateFormatOut = new SimpleDateFormat("d MMM, HH:mm");
    private ChatAdapter mAdapter;
    private EditText mEditText;

    private Box<ClientMessage> mBox;
    private Query<ClientMessage> mQuery;
    private DataSubscription mSubscription;

    private int mOrderId;
    /** Highest server id of an incoming message in the list, 0 if none. */
    private long mHighestIncomingId = 0;
    private boolean mResumed = false;
    /** Set once updateChatRead has been called in the current resumed period. */
    private boolean mReadSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The chat belongs to the stored order; the server takes its id as an int.
        String customerId = getSharedPreferences("order_save_preferences", MODE_PRIVATE).getString("customer_id", "");
        try {
            mOrderId = Integer.parseInt(customerId == null ? "" : customerId.trim());
        } catch (NumberFormatException e) {
            finish();
            return;
        }

        setContentView(R.layout.ac_client_chat);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.client_chat_title);
        }

        ListView listView = (ListView) findViewById(R.id.client_chat_list);
        // Keeps the newest message in view whenever the list changes.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setStackFromBottom(true);
        mAdapter = new ChatAdapter(this);
        listView.setAdapter(mAdapter);

        mEditText = (EditText) findViewById(R.id.client_chat_edittext);
        findViewById(R.id.client_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendClicked();
            }
        });

        mBox = ((MyApp) getApplication()).boxStore.boxFor(ClientMessage.class);
        mQuery = mBox.query().order(ClientMessage_.siteId).build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mQuery == null) {
            return;
        }
        // The observer gets the current rows at once and again after every change of the box
        // (websocket, poll, sent messages). Its callbacks come off the main thread.
        mSubscription = mQuery.subscribe().observer(new DataObserver<List<ClientMessage>>() {
            @Override
            public void onData(final List<ClientMessage> data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessages(data);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        reportRead();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        mReadSent = false;
    }

    @Override
    protected void onStop() {
        if (mSubscription != null && !mSubscription.isCanceled()) {
            mSubscription.cancel();
        }
        mSubscription = null;
        super.onStop();
    }

    /**
     * Rebuilds the list from the box (unsent placeholders are dropped) and marks every unread row
     * read in one put; that put notifies the observer again, and the next pass finds none.
     */
    private void showMessages(List<ClientMessage> data) {
        if (isFinishing() || mSubscription == null) {
            return;
        }
        mItems.clear();
        List<ClientMessage> unread = new ArrayList<>();
        long highestIncoming = 0;
        for (ClientMessage m : data) {
            boolean incoming = TO_DRIVER.equals(m.getMtype());
            long siteId = m.getSiteId() == null ? 0 : m.getSiteId();
            mItems.add(new Item(m.getMessage(), m.getCreatedAt(), incoming));
            if (incoming && siteId > highestIncoming) {
                highestIncoming = siteId;
            }
            if (!m.getDriverRead()) {
                m.setDriverRead(true);
                unread.add(m);
            }
        }
        mHighestIncomingId = highestIncoming;
        mAdapter.notifyDataSetChanged();
        if (!unread.isEmpty()) {
            mBox.put(unread);
        }
        reportRead();
    }

    /** Tells the server the newest incoming message was read, once per resumed period. */
    private void reportRead() {
        if (!mResumed || mReadSent || mHighestIncomingId <= 0) {
            return;
        }
        mReadSent = true;
        Call<DefaultApiResponse> call = ((MyApp) getApplication()).getApiService()
                .updateChatRead((int) mHighestIncomingId, mOrderId);
        call.enqueue(new Callback<DefaultApiResponse>() {
            @Override
            public void onResponse(Call<DefaultApiResponse> call, Response<DefaultApiResponse> response) {
                HF.showDebugToast(getApplicationContext(), "updateChatRead: " + response.code());
            }

            @Override
            public void onFailure(Call<DefaultApiResponse> call, Throwable t) {
                HF.showDebugToast(getApplicationContext(), String.valueOf(t.getMessage()));
            }
        });
    }

    private void onSendClicked() {
        final String msg = mEditText.getText().toString().trim();
        if (msg.isEmpty()) {
            return;
        }
        mEditText.setText("");
        // Shown at once; the stored copy replaces it on the next rebuild. Never put into the box
        // without a server id (siteId is unique).
        mItems.add(new Item(msg, new Date(), false));
        mAdapter.notifyDataSetChanged();

        final Context appContext = getApplicationContext();
        final Box<ClientMessage> box = mBox;
        Call<MessageSentResponse> call = ((MyApp) getApplication()).getApiService().sendClientMessage(msg, mOrderId);
        call.enqueue(new Callback<MessageSentResponse>() {
            @Override
            public void onResponse(Call<MessageSentResponse> call, Response<MessageSentResponse> response) {
                MessageSentResponse body = response.body();
                if (response.isSuccessful() && body != null && body.getSuccess()) {
                    try {
                        box.put(new ClientMessage(null, body.getId(), msg, TO_CLIENT, true, false, new Date()));
                    } catch (Exception e) {
                        // A poll stored the same server id first; that row is the message.
                        HF.log("ClientChatActivity put: " + e.getMessage());
                    }
                } else {
                    HF.showToast(appContext, appContext.getString(R.string.client_chat_not_sent));
                }
            }

            @Override
            public void onFailure(Call<MessageSentResponse> call, Throwable t) {
                HF.showToast(appContext, t.getMessage() != null ? t.getMessage() : appContext.getString(R.string.client_chat_not_sent));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class Item {
        final String text;
        final String date;
        final boolean incoming;

        Item(String text, Date createdAt, boolean incoming) {
            this.text = text == null ? "" : text;
            this.date = createdAt == null ? "" : mDateFormatOut.format(createdAt);
            this.incoming = incoming;
        }
    }

    private class ChatAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        ChatAdapter(Context context) {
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
            return i;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows ignore taps.
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.it_chat_msg, viewGroup, false);
                holder = new ViewHolder();
                holder.layoutIn = (LinearLayout) view.findViewById(R.id.layout_msg_in);
                holder.layoutOut = (LinearLayout) view.findViewById(R.id.layout_msg_out);
                holder.textInMsg = (TextView) view.findViewById(R.id.text_in_msg);
                holder.textInDate = (TextView) view.findViewById(R.id.text_in_date);
                holder.textOutMsg = (TextView) view.findViewById(R.id.text_out_msg);
                holder.textOutDate = (TextView) view.findViewById(R.id.text_out_date);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Item item = mItems.get(i);
            // Both sides are set every time: recycled rows keep the previous visibility.
            if (item.incoming) {
                holder.layoutOut.setVisibility(View.GONE);
                holder.layoutIn.setVisibility(View.VISIBLE);
                holder.textInMsg.setText(item.text);
                holder.textInDate.setText(item.date);
            } else {
                holder.layoutIn.setVisibility(View.GONE);
                holder.layoutOut.setVisibility(View.VISIBLE);
                holder.textOutMsg.setText(item.text);
                holder.textOutDate.setText(item.date);
            }
            return view;
        }
    }

    private static class ViewHolder {
        LinearLayout layoutIn;
        LinearLayout layoutOut;
        TextView textInMsg;
        TextView textInDate;
        TextView textOutMsg;
        TextView textOutDate;
    }
}
