// Stand-in for the PersistentSearch library (not served by any registry): a search bar showing a
// logo text when closed, and an edit text with filtered suggestions when open.
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchBox extends LinearLayout {
    public interface MenuListener {
        void onMenuClick();
    }

    public interface SearchListener {
        void onSearchOpened();

        void onSearchCleared();

        void onSearchClosed();

        void onSearchTermChanged();

        void onSearch(String result);

        void itemSelected(SearchResult result);
    }

    private final TextView logo, entrance;
    private final EditText edit;
    private final ProgressBar progress;
    private final ListView list;
    private final List<SearchResult> searchables = new ArrayList<>(), shown = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private MenuListener menuListener;
    private SearchListener listener;
    private boolean open, appText;
    private String query = "";

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LayoutParams fill = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        logo = new TextView(context);
        logo.setSingleLine();
        logo.setOnClickListener(v -> openSearch());
        row.addView(logo, fill);
        edit = new EditText(context);
        edit.setSingleLine();
        edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edit.setVisibility(GONE);
        edit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            if (listener != null) listener.onSearch(getSearchText());
            return true;
        });
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (!appText) query = s.toString();
                filter();
                if (listener == null) return;
                listener.onSearchTermChanged();
                if (s.length() == 0) listener.onSearchCleared();
            }
        });
        row.addView(edit, fill);
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        row.addView(progress);
        // The bar has a menu button but no microphone button, so voice search starts only when
        // micClick is called from outside, unlike the library, whose search bar shows its own mic
        // button.
        ImageButton menu = new ImageButton(context);
        menu.setImageResource(android.R.drawable.ic_menu_more);
        menu.setOnClickListener(v -> {
            if (menuListener != null) menuListener.onMenuClick();
        });
        row.addView(menu);
        addView(row);
        entrance = new TextView(context);
        entrance.setVisibility(GONE);
        addView(entrance);
        list = new ListView(context);
        // Each suggestion row shows only the result's title through a plain list item, so the icon
        // of a SearchResult is never drawn, unlike the library, whose suggestion rows show the
        // icon beside the title.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setVisibility(GONE);
        list.setOnItemClickListener((parent, view, position, id) -> {
            SearchResult result = shown.get(position);
            if (listener != null) listener.itemSelected(result);
            setSearchString(result.title);
            closeSearch();
        });
        addView(list);
    }

    // Suggestions are filtered by what the user types, not by text the app sets.
    private void filter() {
        String q = query.toLowerCase(Locale.ROOT);
        shown.clear();
        adapter.clear();
        for (SearchResult r : searchables) {
            if (r.title.toLowerCase(Locale.ROOT).contains(q)) {
                shown.add(r);
                adapter.add(r.title);
            }
        }
    }

    public void setLogoText(String text) {
        logo.setText(text);
    }

    public String getSearchText() {
        return edit.getText().toString();
    }

    public void setSearchString(String text) {
        appText = true;
        edit.setText(text);
        appText = false;
        edit.setSelection(edit.length());
    }

    public void populateEditText(ArrayList<String> words) {
        setSearchString(TextUtils.join(" ", words));
    }

    public void setEntrance(String text) {
        entrance.setText(text);
        entrance.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public boolean isSearchOpen() {
        return open;
    }

    public void toggleSearch() {
        if (open) closeSearch();
        else openSearch();
    }

    public void openSearch() {
        if (open) return;
        open = true;
        logo.setVisibility(GONE);
        edit.setVisibility(VISIBLE);
        list.setVisibility(VISIBLE);
        edit.requestFocus();
        if (listener != null) listener.onSearchOpened();
    }

    public void closeSearch() {
        if (!open) return;
        open = false;
        logo.setVisibility(VISIBLE);
        edit.setVisibility(GONE);
        list.setVisibility(GONE);
        if (listener != null) listener.onSearchClosed();
    }

    public void showLoading(boolean show) {
        progress.setVisibility(show ? VISIBLE : GONE);
    }

    public void clearSearchable() {
        searchables.clear();
        filter();
    }

    public void addSearchable(SearchResult result) {
        searchables.add(result);
        filter();
    }

    public void micClick() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        ((Activity) getContext()).startActivityForResult(intent, 1234);
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }
}
