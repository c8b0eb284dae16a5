/*
 * Feeds a Spinner from a list of strings, building each view in code rather than from a layout.
 * The closed spinner shows a grey hint in place of item 0. The drop-down shows every item, index 0
 * included, as centred grey text in a white padded box.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter{
    private final Context activity;
    private ArrayList<String> list;
    private String hint;

    public CustomSpinnerAdapter(Context context, ArrayList<String> objects, String hint) {
        this.list = objects;
        this.activity = context;
        this.hint = hint;
    }

    public int getCount(){
        return list.size();
    }

    public Object getItem(int i){
        return list.get(i);
    }

    public long getItemId(int i){
        return i;
    }



    /**
     * A new LinearLayout and TextView are built on every call, and convertView is never reused.
     * The padding and the 220 width are in pixels, and the text size is in sp.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LinearLayout linearView=new LinearLayout(activity);
        linearView.setPadding(10, 10, 10, 10);
        linearView.setGravity(Gravity.CENTER);
        TextView txt = new TextView(activity);
        linearView.setBackgroundColor(Color.parseColor("#ffffff"));
        txt.setPadding(5, 5, 5, 5);
        txt.setTextSize(16);
        txt.setWidth(220);
        txt.setText(list.get(position));
        txt.setGravity(Gravity.CENTER);
        txt.setTextColor(Color.parseColor("#808080"));
        linearView.addView(txt);

        return linearView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView txt = new TextView(activity);
        txt.setGravity(Gravity.CENTER);
        txt.setPadding(8, 5, 8, 5);
        txt.setTextSize(14);
        txt.setWidth(200);
        // Index 0 stands for "nothing chosen", so the hint is shown instead of the item's text.
        // Any other position shows its string.
        if(position == 0) {
            txt.setHint(hint);
        }
        else{
            txt.setText(list.get(position));
        }
        txt.setHintTextColor(Color.parseColor("#808080"));
        txt.setTextColor(Color.parseColor("#808080"));
        return txt;
    }


}
