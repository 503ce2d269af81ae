/*
 * Shows the company events held in DbHelperMessage as a read-only list and marks them all as seen.
 * onCreate wires a ListView, with an empty view, to EventsAdapter. onResume rebuilds mEvents from
 * the database rows and then zeroes the unread counter. The adapter reads mEvents directly, so
 * each change to that list must be followed by notifyDataSetChanged, as loadEvents does.
 */
package kg.onlinetaxi.main.driver;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kg.onlinetaxi.R;
import kg.onlinetaxi.db.DbHelperMessage;
import kg.onlinetaxi.includes.model.MyAppCompatActivity;

/**
 * Company events (websocket action 4 stores them in DbHelperMessage, action 5 deletes them), newest
 * first. Opening the screen resets the "events" / unread_events_count badge that
 * AvailableOrdersActivity and DriverInfoActivity show.
 */
public class EventsActivity extends MyAppCompatActivity {

    /**
     * Shared by loadEvents, which refills it, and EventsAdapter, which renders it; the adapter
     * keeps no list of its own.
     */
    private final ArrayList<Event> mEvents = new ArrayList<>();
    /**
     * Created in onCreate, which runs before the first onResume, so loadEvents always finds it
     * set.
     */
    private EventsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.events_title);
        }

        ListView listView = (ListView) findViewById(R.id.events_list);
        // The ListView shows this view whenever getCount returns 0, for example when the table has
        // no rows.
        listView.setEmptyView(findViewById(R.id.events_empty));
        mAdapter = new EventsAdapter(this);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service sends no broadcast for events, so the list is read again on every resume.
        loadEvents();
        // Everything listed here counts as seen.
        getSharedPreferences("events", MODE_PRIVATE).edit().putInt("unread_events_count", 0).apply();
    }

    private void loadEvents() {
        // Cleared first so a resume replaces the list instead of appending the same events again.
        mEvents.clear();
        // Flat list, five strings per row, highest id first: id, name, date, message, user.
        ArrayList<String> rows = new DbHelperMessage(getApplicationContext()).getAllMessages();
        // Steps five strings at a time and takes complete groups only. With 12 strings the groups
        // start at 0 and 5; at i = 10 the test 14 < 12 fails, so the last two strings are skipped.
        // Name, date and message are kept; the id and user are not shown.
        for (int i = 0; i + 4 < rows.size(); i += 5) {
            mEvents.add(new Event(rows.get(i + 1), rows.get(i + 2), rows.get(i + 3)));
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class Event {
        final String name;
        final String date;
        final String text;

        Event(String name, String date, String text) {
            // Nulls become empty strings so getView can pass each field straight to setText.
            this.name = name == null ? "" : name;
            this.date = date == null ? "" : date;
            this.text = text == null ? "" : text;
        }
    }

    private class EventsAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        EventsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mEvents.size();
        }

        @Override
        public Object getItem(int i) {
            return mEvents.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions serve as ids, and they stay valid only until the next loadEvents.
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
            // A recycled row already carries its ViewHolder in the tag, so findViewById runs only
            // for newly inflated rows.
            if (view == null) {
                view = mInflater.inflate(R.layout.it_event, viewGroup, false);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.event_name);
                holder.date = (TextView) view.findViewById(R.id.event_date);
                holder.text = (TextView) view.findViewById(R.id.event_message);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Event event = mEvents.get(i);
            holder.name.setText(event.name);
            holder.date.setText(event.date);
            holder.text.setText(event.text);
            return view;
        }
    }

    private static class ViewHolder {
        TextView name;
        TextView date;
        TextView text;
    }
}
