/*
 * Builds the picker in onCreate: a toolbar with a back arrow and a custom title view, the
 * countries sorted by pinyin and shown one text row each through a plain ArrayAdapter, and a click
 * handler that returns RESULT_OK with the tapped country's JSON and closes.
 */
package com.tornero.biz.customer.country;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The country picker: every country with its calling code, in pinyin order. The picked one goes
 * back as the extra "country" (Country.toJson).
 */
public class PickActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Blanks the toolbar's own title so that only the title TextView shows text.
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.pick_country);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ArrayList<Country> countries = Country.getAll();
        // Sorting before the rows are built keeps each row's position equal to its country's index
        // in countries.
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.getPinyin().compareToIgnoreCase(b.getPinyin());
            }
        });
        ArrayList<String> rows = new ArrayList<>();
        for (Country country : countries) {
            // A country with code 86 shows as its name followed by "(+86)".
            rows.add(String.format(Locale.getDefault(), "%s(+%d)", country.name, country.code));
        }
        ListView list = findViewById(R.id.country_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The extra is the JSON text from toJson, so the caller parses it back and does
                // not receive a Country object.
                setResult(RESULT_OK, new Intent().putExtra("country", countries.get(position).toJson()));
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // No setResult happens on this path, so the caller sees RESULT_CANCELED.
        return super.onSupportNavigateUp();
    }
}
