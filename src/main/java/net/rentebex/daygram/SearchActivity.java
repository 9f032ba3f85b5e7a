/*
 * Shows a keyword box over a results list, and each edit of the box reruns the database search and
 * refreshes the list. The adapter binds each row to its result and the current keyword. Tapping a
 * row starts ContentActivity with the tapped entry, the keyword and the whole result list.
 */
package net.rentebex.daygram;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import net.rentebex.daygram.calendar.SearchResultView;
import net.rentebex.daygram.model.DiaryItem;
import net.rentebex.daygram.storage.DiaryDatabase;
import net.rentebex.daygram.util.ColorPalette;
import net.rentebex.daygram.util.ViewHelper;

/**
 * Lists the entries holding the typed keyword, oldest first; a tap opens the entry in
 * ContentActivity, whose swipes then walk these results.
 */
public class SearchActivity extends BaseActivity {
    /**
     * Adapter rows and tap positions index this list directly, so it is changed only inside
     * search, which then calls notifyDataSetChanged.
     */
    private final ArrayList<DiaryItem> results = new ArrayList<>();
    private String keyword = "";
    private EditText keywordView;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ColorPalette.backgroundColor);

        int padding = ViewHelper.scaleValue(21);
        keywordView = new EditText(this);
        keywordView.setSingleLine();
        keywordView.setTypeface(App.getSansTypeface());
        keywordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        keywordView.setPadding(padding, padding / 2, padding, padding / 2);
        keywordView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, so each keystroke and each deletion searches again.
                search(s.toString());
            }
        });
        layout.addView(keywordView);

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return results.size();
            }

            @Override
            public DiaryItem getItem(int position) {
                return results.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is offered. The cast holds because this adapter
                // only ever makes SearchResultView rows.
                SearchResultView view = convertView != null ? (SearchResultView) convertView : new SearchResultView(SearchActivity.this);
                // Each row is bound with the keyword as well as the entry, so rows are redrawn
                // against the current search.
                view.bind(results.get(position), keyword);
                return view;
            }
        };
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchActivity.this, ContentActivity.class);
                intent.putExtra("item", results.get(position));
                intent.putExtra("searchKeyword", keyword);
                // A new list is handed over, so ContentActivity gets the results as they were at
                // the tap, unaffected by later searches here.
                intent.putExtra("searchResults", new ArrayList<>(results));
                startActivity(intent);
            }
        });
        // Height 0 with weight 1 lets the list take all the height below the keyword box.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        // Focus starts on the keyword box, ready for typing.
        keywordView.requestFocus();
    }

    /**
     * An empty keyword lists nothing.
     */
    private void search(String keyword) {
        // The keyword is stored before the list changes, so rows rebound after
        // notifyDataSetChanged use the new keyword.
        this.keyword = keyword;
        results.clear();
        // For example, typing "ra" and then deleting both letters leaves the list empty without a
        // database call.
        if (!keyword.isEmpty()) {
            results.addAll(DiaryDatabase.search(keyword));
        }
        adapter.notifyDataSetChanged();
    }
}
