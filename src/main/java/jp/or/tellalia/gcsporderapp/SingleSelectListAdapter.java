/*
 * Binds a list of JSON objects to rows of a single-choice list. Each row shows the object's
 * "label", carries its "id" as the view tag, and shows the check image only when "selected" is
 * true. Rows are reused through convertView, and the two view fields are looked up again for each
 * row.
 */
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

public class SingleSelectListAdapter extends ArrayAdapter<JSONObject> {
	private ImageView ivwCheck;
	private TextView lblVal;
	
	private LayoutInflater mInflater;

	/**
	 * コンストラクタ.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param objects
	 *            オブジェクト
	 */
	public SingleSelectListAdapter(Context context, List<JSONObject> objects) {
		// The resource id 0 is never used, because getView inflates its own row layout.
		super(context, 0, objects);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			// The row is inflated with no parent and is not attached. Reused rows skip inflation.
			view = mInflater.inflate(R.layout.singleselect_list_item, null);
		} else {
			view = convertView;
		}
		// -------------------------
		ivwCheck = (ImageView) view.findViewById(R.id.ivwCheck);
		lblVal = (TextView) view.findViewById(R.id.lblVal);
		// -------------------------
		JSONObject item = this.getItem(position);
		if (item != null) {
			// A missing key throws JSONException and stops filling at that point, so a reused row
			// may keep some of its earlier content.
			try {
				lblVal.setText(item.getString("label"));
				// The tag holds the item's "id" string, so a click on the row can tell which item
				// it stands for.
				view.setTag(item.getString("id"));
				// 選択中の項目だけチェックを表示
				if (item.getBoolean("selected")) {
					ivwCheck.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the check image's space in the layout, so labels line up
					// whether or not the row is selected.
					ivwCheck.setVisibility(View.INVISIBLE);
				}
			} catch (JSONException e) {
			}
		}
		return view;
	}
}
