/*
 * Shows the tracking history of one waybill, whose number arrives in the mailno intent extra.
 * onCreate puts the number in the title and calls getListItems. That method sends a Track request
 * with the stored phone key. When the reply holds records, the callback fills listItems from the
 * last JSON entry to the first, binds them to the list, and uses that last entry for the time and
 * signer views at the top.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dordarix.abstr.AbCallBack;
import org.dordarix.abstr.AbJAX;
import org.dordarix.customer.TrackReq;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.LogOutUtil;
import org.dordarix.util.PreferenceUtils;

public class BillDetailActivity extends Activity {

	private ImageButton bt_b;
	private TextView tvname;
	private String mailno;
	private ListView listView;
	private String pkey;
	private ListViewAdapter listViewAdapter;
	private List<Map<String, Object>> listItems;
	private TextView tv_dtime;
	private TextView tv_sign;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_billdetail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);

		LogOutUtil.getInstance().addActivity(this);
		bt_b = (ImageButton) findViewById(R.id.bt_b);
		tvname = (TextView) findViewById(R.id.tvname);
		// The intent must carry extras, or getExtras returns null and this call throws.
		this.mailno = getIntent().getExtras().getString("mailno");
		String name = "运单号：" + mailno;
		tvname.setText(name);
		bt_b.setOnClickListener(new backclick());
		listView = (ListView) findViewById(R.id.list_billdetail);
		this.getListItems();
		tv_dtime = (TextView) this.findViewById(R.id.tv_dtime);
		tv_sign = (TextView) this.findViewById(R.id.tv_sign);
	}

	private final class backclick implements OnClickListener {
		public void onClick(View v) {
			BillDetailActivity.this.finish();
		}
	}

	private void getListItems() {
		pkey = PreferenceUtils.getPrefString(BillDetailActivity.this, "pkey",
				"");
		Gson gson = new Gson();
		TrackReq Req = new TrackReq();
		Req.setMailNo(mailno);
		Req.setPhoneKey(pkey);
		// The list is made before the request so the callback can append to it.
		listItems = new ArrayList<Map<String, Object>>();
		new AbJAX(this, true).getJSON("Track", gson.toJson(Req),
				new AbCallBack() {

					@Override
					public void run(int isError, Object data) {
						try {
							JSONObject jdata = new JSONObject(data + "");
							String datas = jdata.optString("data");
							if (!"".equals(datas) && !"[]".equals(datas)) {
								JSONArray ja = jdata.getJSONArray("data");
								// Walking backwards turns the list around: entries a, b, c in the
								// reply show as c, b, a.
								for (int i = ja.length() - 1; i >= 0; i--) {

									Map<String, Object> map = new HashMap<String, Object>();
									JSONObject jo = ja.getJSONObject(i);
									map.put("datetime", jo.getString("time"));
									map.put("address", jo.getString("desc"));
									listItems.add(map);
									// The first pass of the loop has i at length minus one, so
									// only the last JSON entry fills the time and signer views.
									if (i == (ja.length()-1)) {
										tv_dtime.setText(jo.getString("time"));
										String str =jo.getString("desc");
										// If the description holds a full-width comma before the
										// signer marker, its second comma-split piece replaces it.
										// The next check does the same for an ASCII comma,
										// splitting the whole description again. If neither
										// matches, the whole description is shown.
										if (str.contains("，签收人")) {
											str = jo.getString("desc").split("，")[1];
										}
										if (str.contains(",签收人")) {
											str = jo.getString("desc").split(",")[1];
										}
										tv_sign.setText(str);

									}
								}
								listViewAdapter = new ListViewAdapter(BillDetailActivity.this,listItems);
								listView.setAdapter(listViewAdapter);
							}else{
								// A missing data key or an empty array shows the no-record alert
								// and leaves the list unset.
								DialogUtil.getInstance().Alertdialog(BillDetailActivity.this, "没有该运单记录!");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Rows come from the activity's list, with the time and description under the datetime and
	 * address keys; the item id is the position.
	 */
	public class ListViewAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		private List<Map<String, Object>> listItems;

		public ListViewAdapter(Context context,
				List<Map<String, Object>> listItems) {
			listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		public int getCount() {

			return listItems.size();
		}

		public Object getItem(int position) {

			return listItems.get(position);
		}

		public long getItemId(int position) {

			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// A layout is inflated only when no view can be recycled; recycled views keep their
			// holder in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = listContainer.inflate(R.layout.bill_item, null);
				holder.address = (TextView) convertView
						.findViewById(R.id.tv_address);
				holder.datetime = (TextView) convertView
						.findViewById(R.id.tv_datetime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.address.setText((String) listItems.get(position).get(
					"address"));
			holder.datetime.setText((String) listItems.get(position).get(
					"datetime"));
			return convertView;
		}
	}

	public final class ViewHolder {

		public TextView address;
		public TextView datetime;

	}
}
