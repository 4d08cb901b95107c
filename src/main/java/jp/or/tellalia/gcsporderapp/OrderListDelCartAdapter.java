/*
 * Binds each row object to a row that shows a selection icon, whose selected state follows
 * selectedFlg, and a label with catno on its first line followed by the display name built by
 * makeDispShohinNm.
 */
package jp.or.tellalia.gcsporderapp;

import android.content.Context;
import android.text.SpannableStringBuilder;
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
 * @brief 吊下削除画面用リスト表示
 */

public class OrderListDelCartAdapter extends ArrayAdapter<JSONObject>
{
    private LayoutInflater mInflater;

    /**
     * These fields hold only the views of the row bound most recently, and they are reassigned on
     * every getView call.
     */
    private ImageView ivwDelBtn;
    private TextView lblItem;

    public OrderListDelCartAdapter(Context context, List<JSONObject> list)
    {
        super(context, 0, list);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;

        // Recycled rows are reused, so every field is set again below.
        if( convertView != null ){
            view = convertView;
        } else {
            view = mInflater.inflate(R.layout.order_list_del_cart_item, null);
        }

        ivwDelBtn = (ImageView)view.findViewById(R.id.ivwDelBtn);
        lblItem = (TextView)view.findViewById(R.id.lblItem);

        JSONObject jsonData = this.getItem(position);
        if (jsonData != null) {
            try {
                // A row missing selectedFlg or catno throws and keeps whatever the recycled view
                // last showed.
                boolean selectedFlg = jsonData.getBoolean("selectedFlg");
                ivwDelBtn.setSelected(selectedFlg);

                int textSize = (int)lblItem.getTextSize();
                SpannableStringBuilder spNm = AppCommon.makeDispShohinNm(jsonData, lblItem.getCurrentTextColor(), textSize);            
                // The catno line is prepended after the name is styled, so it keeps the label's
                // plain text attributes.
                spNm.insert(0, String.format("%s\n", jsonData.getString("catno")));
                lblItem.setText(spNm);
            } catch (JSONException e) {
            }
        }

        return view;
    }
}
