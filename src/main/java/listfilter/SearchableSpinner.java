/*
 * Replaces the spinner's own dropdown. Each tap builds a new dialog and keeps it in a field so
 * that the item click can dismiss it. Two parallel lists, positions and names, are rebuilt by
 * filter on every text change, and entry k of the shown list maps to adapter position
 * positions.get(k). A pick goes through setSelection, so the spinner's selection listener is told
 * the same way as for an ordinary pick.
 */
package listfilter;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A Spinner whose tap opens a dialog with a search box over its items (their toString(), matched
 * ignoring case). Position 0 is the closed spinner's hint and is not offered. Picking an item
 * selects its position in the full adapter, so the listener's position indexes the caller's list.
 */
public class SearchableSpinner extends Spinner {
    private AlertDialog searchDialog;

    /**
     * Only the constructor used for layout inflation exists, so the spinner is created from XML.
     */
    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        Context context = getContext();
        final ArrayList<Integer> positions = new ArrayList<Integer>();
        final ArrayAdapter<String> names = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);

        EditText searchBox = new EditText(context);
        searchBox.setHint("Search");
        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s.toString(), positions, names);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        ListView listView = new ListView(context);
        listView.setAdapter(names);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts rows of the filtered list, and positions maps it back. Example:
                // with items [hint, A, B, C] and the search "c", only C is shown, so row 0 selects
                // position 3.
                setSelection(positions.get(position));
                searchDialog.dismiss();
            }
        });
        // Fills the list with every item after the hint before the dialog appears.
        filter("", positions, names);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(searchBox);
        content.addView(listView);
        // The Close button only dismisses the dialog and leaves the selection unchanged.
        searchDialog = new AlertDialog.Builder(context).setView(content).setNegativeButton("Close", null).show();
        return true;
    }

    private void filter(String text, ArrayList<Integer> positions, ArrayAdapter<String> names) {
        text = text.toLowerCase(Locale.getDefault());
        positions.clear();
        names.clear();
        // The loop starts at 1 to skip the hint, so an adapter holding only the hint gives an
        // empty list. The adapter is read on each call, so items added later appear on the next
        // filter.
        for (int i = 1; i < getAdapter().getCount(); i++) {
            String name = String.valueOf(getAdapter().getItem(i));
            // Both sides are lowercased, so "RIVER" matches "River Co-operative Bank".
            if (name.toLowerCase(Locale.getDefault()).contains(text)) {
                positions.add(i);
                names.add(name);
            }
        }
    }
}
