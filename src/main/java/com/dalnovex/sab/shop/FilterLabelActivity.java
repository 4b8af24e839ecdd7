/*
 * Lets the user pick labels from a list fetched from the API, shown in two pinned-header sections:
 * the selected labels first, then the rest. The adapter starts the fetch in its constructor,
 * splits the labels by the ids passed in the intent, and keeps both sections sorted by name
 * without regard to case. Tapping an item moves it to the other section. Closing or pressing back
 * returns the selected ids under "selected_labels", and clearing returns an empty list.
 */
package com.dalnovex.sab.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.BaseActivity;
import com.dalnovex.sab.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterLabelActivity extends BaseActivity {
    private SectionLabelAdapter adapter;
    private TextView nameTextView;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null when the caller passes no selection. The adapter then puts every label in
        // the unselected section.
        ArrayList<Integer> selected = (ArrayList<Integer>) getIntent().getSerializableExtra("selected_labels");

        setContentView(R.layout.filter_label);

        setScreenName("Label  Filter");

        // Orders labels by name without regard to case, so "apple" sorts before "Banana". It must
        // be set before the adapter is built, because both the response handler and the click
        // listeners sort with it.
        comparator = new Comparator<Pair<Integer, String>>() {
            @Override
            public int compare(Pair<Integer, String> lhs, Pair<Integer, String> rhs) {
                return lhs.second.toLowerCase().compareTo(rhs.second.toLowerCase());
            }
        };

        nameTextView = (TextView) findViewById(R.id.name);
        nameTextView.setTypeface(FONT_ROBOTOSLAB_THIN);
        nameTextView.setText("Label  Filter");

        LayoutInflater ltInflater = getLayoutInflater();

        AmazingListView list = (AmazingListView) findViewById(R.id.list);
        // The pinned header is inflated from list_section_header, and configurePinnedHeader later
        // casts it straight to a TextView.
        list.setPinnedHeaderView(ltInflater.inflate(R.layout.list_section_header, list, false));

        adapter = new SectionLabelAdapter(selected);

        list.setAdapter(adapter);
    }

    /**
     * Presents the sections in all as one flat range of positions. With 2 selected and 5 other
     * labels, positions 0 and 1 are the selected labels and positions 2 to 6 are the rest, which
     * matches the order getItem concatenates them in.
     */
    class SectionLabelAdapter extends AmazingAdapter {
        LinkedList<Pair<Integer, String>> labels = new LinkedList<Pair<Integer, String>>();
        LinkedList<Pair<Integer, String>> selected_labels = new LinkedList<Pair<Integer, String>>();
        /**
         * Each entry pairs a section title with one of the two lists above by reference. Moving or
         * sorting items in those lists therefore updates the sections without rebuilding this
         * list.
         */
        private LinkedList<Pair<String, List<Pair<Integer, String>>>> all = new LinkedList<Pair<String, List<Pair<Integer, String>>>>();
        private LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public SectionLabelAdapter(final ArrayList<Integer> selected) {
            // The progress indicator is closed once a response is read, whether or not it parses.
            showProgress();

            // The request is asynchronous. Until it succeeds, all is empty, so getCount is 0 and
            // the list shows nothing.
            SabApiClient.get_labels(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        JSONArray jsonLabels = response.getJSONArray("labels");

                        for (int i = 0; i < jsonLabels.length(); i++) {
                            JSONObject item = jsonLabels.getJSONObject(i);
                            Integer id = item.getInt("id");
                            String name = item.getString("name");

                            Pair<Integer, String> pair = new Pair<Integer, String>(id, name);

                            // A label goes to the selected section when its id is in the passed
                            // selection. Passed ids that the API does not return have no entry
                            // anywhere.
                            if (selected != null && selected.contains(id)) {
                                selected_labels.add(pair);
                            } else {
                                labels.add(pair);
                            }
                        }

                        // The sections are added before sorting. Because they hold the same list
                        // objects, the sort below still shows up in them.
                        all.add(new Pair<String, List<Pair<Integer, String>>>("Selected Labels", selected_labels));
                        all.add(new Pair<String, List<Pair<Integer, String>>>("Labels", labels));

                        Collections.sort(labels, comparator);
                        Collections.sort(selected_labels, comparator);

                        closeProgress();
                        notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        closeProgress();
                    }
                }
            });
        }

        /**
         * Reads the selected section at call time, so the result reflects every tap so far. It is
         * empty if the response has not arrived.
         */
        public ArrayList<Integer> getSelectedLabels() {
            ArrayList<Integer> ids = new ArrayList<Integer>();

            for (Pair<Integer, String> item : selected_labels) {
                ids.add(item.first);
            }

            return ids;
        }

        @Override
        public Pair<Integer, String> getItem(int position) {
            // Rebuilds the flat order on every call. With 2 selected and 5 other labels, position
            // 3 is the second unselected label.
            List<Pair<Integer, String>> all = new ArrayList<Pair<Integer, String>>();
            all.addAll(selected_labels);
            all.addAll(labels);

            return all.get(position);
        }

        @Override
        public int getCount() {
            // The sum of the section sizes, which is 0 until the response has filled all.
            int res = 0;
            for (int i = 0; i < all.size(); i++) {
                res += all.get(i).second.size();
            }
            return res;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        protected void onNextPageRequested(int page) {
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
            // The inline header is shown only at positions where the list asks for one, and hidden
            // otherwise so that a recycled view does not keep it.
            if (displaySectionHeader) {
                view.findViewById(R.id.header).setVisibility(View.VISIBLE);
                TextView lSectionTitle = ((TextView) view.findViewById(R.id.header));
                lSectionTitle.setTypeface(FONT_CAVIAR_DREAMS);
                lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
            } else {
                view.findViewById(R.id.header).setVisibility(View.GONE);
            }
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            View res = convertView;
            if (res == null) {
                res = getLayoutInflater().inflate(R.layout.item_composer, null);
            }

            TextView lName = (TextView) res.findViewById(R.id.lName);
            lName.setTypeface(FONT_CAVIAR_DREAMS);
            // Kept final so the click listener acts on the label this row showed when it was
            // bound.
            final Pair<Integer, String> label = getItem(position);
            lName.setText(label.second);

            // Tapping an item moves it between the selected and unselected sections
            res.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Membership is checked by id, and the list the item is found in decides which
                    // way it moves.
                    boolean inLabels = isInLabels(label);

                    if (inLabels) {
                        selected_labels.add(label);
                        labels.remove(label);
                    } else {
                        labels.add(label);
                        selected_labels.remove(label);
                    }

                    // Re-sorting keeps both sections alphabetical after a label has been appended
                    // at the end.
                    Collections.sort(labels, comparator);
                    Collections.sort(selected_labels, comparator);

                    notifyDataSetChanged();
                }
            });

            return res;
        }

        private boolean isInLabels(Pair<Integer, String> label) {
            boolean res = false;

            for (Pair<Integer, String> item : labels) {
                if (item.first.equals(label.first)) {
                    res = true;
                    break;
                }
            }

            return res;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            TextView lSectionHeader = (TextView) header;
            lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
            // The scroll alpha goes into the top byte of the colour, while the low 24 bits stay
            // fixed.
            lSectionHeader.setBackgroundColor(alpha << 24 | 0xff6679);
            lSectionHeader.setTypeface(FONT_CAVIAR_DREAMS);
        }

        @Override
        public int getPositionForSection(int section) {
            // Out-of-range sections are clamped. With section sizes 2 and 5, section 1 gives
            // position 2 and section 9 is treated as 1. With no sections, the loop never runs and
            // 0 is returned.
            if (section < 0)
                section = 0;
            if (section >= all.size())
                section = all.size() - 1;
            int c = 0;
            for (int i = 0; i < all.size(); i++) {
                if (section == i) {
                    return c;
                }
                c += all.get(i).second.size();
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Walks the running offsets. For sizes 2 and 5, position 3 misses [0,2), falls in
            // [2,7) and gives section 1. Positions past the end give -1.
            int c = 0;
            for (int i = 0; i < all.size(); i++) {
                if (position >= c && position < c + all.get(i).second.size()) {
                    return i;
                }
                c += all.get(i).second.size();
            }
            return -1;
        }

        @Override
        public String[] getSections() {
            // Titles are returned in the order of all, so section indices from
            // getSectionForPosition index this array.
            String[] res = new String[all.size()];
            for (int i = 0; i < all.size(); i++) {
                res[i] = all.get(i).first;
            }
            return res;
        }
    }

    /**
     * Assigned in onCreate and shared by the adapter for every re-sort.
     */
    Comparator<Pair<Integer, String>> comparator;

    @Override
    public void close(View view) {
        Intent intent = new Intent();
        // The ids go back as an ArrayList<Integer>, the same type onCreate reads, so a caller can
        // pass them straight back in later.
        intent.putExtra("selected_labels", adapter.getSelectedLabels());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void clearFilter(View view) {
        Intent intent = new Intent();
        // An empty list rather than a missing extra, so the receiver gets an explicitly cleared
        // selection.
        intent.putExtra("selected_labels", new ArrayList<Integer>());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back returns the current selection, just as closing does, instead of cancelling.
        close(null);
    }
}
