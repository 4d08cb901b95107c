package jp.or.tellalia.gcsporderapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws the row objects built by ChgCatalogActivity into chgcat_list_item: the label and
 * description text, the row's "id" as the view tag, and a check image that is visible only when
 * "selected" is true. Recycled row views are filled in again on each call.
 */
public class ChgCatalogListAdapter extends ArrayAdapter<JSONObject> {

    private LayoutInflater mInflater;
    /**
     * These view fields are overwritten on every getView, so they only point at the row drawn
     * last.
     */
    private ImageView ivwCheck;
    private TextView lblVal;
    private TextView lblDesc;

    public ChgCatalogListAdapter(Context context, List<JSONObject> objs) {
        // The resource id is 0 because getView inflates its own layout.
        super(context, 0, objs);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.chgcat_list_item, null);
        }

        ivwCheck = (ImageView) view.findViewById(R.id.ivwCheck);
        lblVal = (TextView) view.findViewById(R.id.lblVal);
        lblDesc = (TextView) view.findViewById(R.id.lblDesc);

        JSONObject item = getItem(position);
        if (item != null) {
            // ListView は Item を再利用するので setText()を使用しないと以前のデータが表示されたままになる
            try {
                lblVal.setText(item.getString("label"));
                lblDesc.setText(item.getString("desc"));
                // The tag carries the row's id string.
                view.setTag(item.getString("id"));

                Boolean chk = item.getBoolean("selected");
                // Both states are set explicitly so a recycled view drops a stale check mark.
                // INVISIBLE still keeps the image's space in the layout.
                ivwCheck.setVisibility(chk ? View.VISIBLE : View.INVISIBLE);
            } catch (JSONException ex) {
            }
        }
        return view;
    }
}
