/*
 * Fills one order_list_item row per JSON order line: icons for the KB mark, kappu and lot, plus
 * name, catalog number, quantity and base price. getView reuses the recycled row when one is
 * given, looks up its child views into fields on each call, and sets them from the item at that
 * position.
 */
package jp.or.tellalia.gcsporderapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListAdapter extends ArrayAdapter<JSONObject> {
    private LayoutInflater mInflater;
    private Context mContext;

    // 各ビュー
    private ImageView ivwKb;
    private TextView lblShnname;
    private TextView lblCatno;
    private ImageView ivwKappu;
    private ImageView ivwLot;
    private TextView lblSuu;
    private TextView lblHontai;
    private TextView lblAsterisk;

    public OrderListAdapter(Context context, List<JSONObject> objects) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, objects);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //受け取った convertView が null だった場合は inflate して生成する
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.order_list_item, null);
        }

        // viewの対応付け
        ivwKb = (ImageView) convertView.findViewById(R.id.ivwKb);
        // Child views are looked up again on every call and held in fields, so they refer to the
        // row being filled only until the next getView call.
        lblShnname = (TextView) convertView.findViewById(R.id.lblShnname);
        lblCatno = (TextView) convertView.findViewById(R.id.lblCatno);
        ivwKappu = (ImageView) convertView.findViewById(R.id.ivwKappu);
        ivwLot  = (ImageView) convertView.findViewById(R.id.ivwLot);
        lblSuu = (TextView) convertView.findViewById(R.id.lblSuu);
        lblHontai = (TextView) convertView.findViewById(R.id.lblHontai);
        lblAsterisk = (TextView) convertView.findViewById(R.id.lblAsterisk);

        JSONObject item = getItem(position);

        if (item != null) {
            // A missing key stops filling at that point, but the row is still returned, so a
            // recycled row keeps the earlier item's values in the views not yet set.
            try {
                // KBマーク
                Boolean appendFlg = item.getBoolean("appendFlg");
                int iconType;
                // appendFlg takes priority: true gives the yellow mark whatever datakbn is;
                // otherwise datakbn "1" is green and any other value is red.
                if (appendFlg) {
                    iconType = R.drawable.p_icon_cir_y;
                }else {
                    if (item.getString("datakbn").equals("1")) {
                        // 取扱い商品
                        iconType = R.drawable.p_icon_cir_gr;
                    }else {
                        // 注文原種製品
                        iconType = R.drawable.p_icon_cir_red;
                    }
                }
                ivwKb.setImageResource(iconType);

                // 商品名
                HashMap<String,Object> nmObj = AppCommon.makeDispShohinNmForList(item);
                lblShnname.setText((String)nmObj.get("shnname"));
                // The asterisk shows only when makeDispShohinNmForList reports isKeigen; INVISIBLE
                // keeps its space in the row.
                int visbleFlg = ((boolean)nmObj.get("isKeigen")) ? View.VISIBLE : View.INVISIBLE;
                lblAsterisk.setVisibility(visbleFlg);

                // カタログNo
                lblCatno.setText(item.getString("catno"));

                // カップ
                int iconKappu;
                String kappukbn = item.getString("kappukbn");
                if (kappukbn.equals("1")) {
                    // カップ有り
                    int kappu = item.getInt("kappu");
                    // getInt also accepts a numeric string. Only kappu 0, 1 and 3 have icons; any
                    // other value, or a kappukbn other than "1", shows the blank image.
                    switch (kappu) {
                        case 0:
                            iconKappu = R.drawable.p_icon02;
                            break;
                        case 1:
                            iconKappu = R.drawable.p_icon04;
                            break;
                        case 3:
                            iconKappu = R.drawable.p_icon03;
                            break;
                        default:
                            iconKappu = R.drawable.blank;
                            break;
                    }
                }else {
                    // カップ無し
                    iconKappu = R.drawable.blank;
                }
                ivwKappu.setImageResource(iconKappu);

                // Lot
                int iconLot;
                String lotstr = item.getString("lot");
                // A lot that is not a decimal integer stays 0 and gets the blank icon, as do 1 and
                // unlisted values; 2 and 5 share p_icon06, and 3 gets p_icon05.
                int lot= 0;
                try {
                    lot = Integer.parseInt(lotstr,10);
                }catch (NumberFormatException e) {

                }
                switch (lot) {
                    case 1:
                        iconLot = R.drawable.blank;
                        break;
                    case 2:
                    case 5:
                        iconLot = R.drawable.p_icon06;
                        break;
                    case 3:
                        iconLot = R.drawable.p_icon05;
                        break;
                    default:
                        iconLot = R.drawable.blank;
                        break;
                }
                ivwLot.setImageResource(iconLot);

                // 数量
                lblSuu.setText(item.getString("suu"));

                // 本体額
                lblHontai.setText(String.format(mContext.getString(R.string.OrderList_HontaiFmt),AppCommon.formatNumber(item.getInt("hontai"))));

            }catch (JSONException e) {

            }
        }
        return convertView;
    }
}
