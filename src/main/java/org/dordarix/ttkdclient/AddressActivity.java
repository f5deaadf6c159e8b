/*
 * Shows the current customer's sender addresses in a list, read first from the local senderaddress
 * table and otherwise from the server. onCreate reads the customer and phone key from preferences,
 * then calls getListItems. getListItems calls findAll, and only when that returns false does it
 * send a query request, parse the JSON reply into maps, show them and copy them into the table
 * through insert. Both paths fill listItems with maps under the same keys, which ListViewAdapter
 * and itemClick read. Tapping a row opens ModifyAddressActivity with that row's fields, and the
 * add button opens AddAddressActivity; both finish this screen.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import org.dordarix.customer.SenderAddressBookReq;
import org.dordarix.db.DBOpenHelper;
import org.dordarix.db.ResultSetHandler;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.LogOutUtil;
import org.dordarix.util.PreferenceUtils;

/**
 * Every listener and callback below writes or reads the shared listItems field, so a new load
 * replaces the list the adapter shows.
 */
public class AddressActivity extends Activity{

	private ImageButton bt_b;
	private TextView tvname;
	private Button bt_address;
	private ListView listView;
	private String pkey;
	private ListViewAdapter listViewAdapter;
	private List<Map<String, Object>> listItems;
	private String customer;
    
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and its layout can only be set
		// with setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_address);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);

		LogOutUtil.getInstance().addActivity(this);
		bt_b = (ImageButton) findViewById(R.id.bt_b);
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("寄件地址");
		bt_b.setOnClickListener(new backclick());
		bt_address = (Button) findViewById(R.id.bt_address);
		bt_address.setOnClickListener(new addressClick());
		this.listView = (ListView) findViewById(R.id.list_address);
		// Both values default to an empty string and must be read before getListItems, because
		// findAll and the request both use them.
		customer = PreferenceUtils.getPrefString(AddressActivity.this, "customer", "");
		pkey = PreferenceUtils.getPrefString(AddressActivity.this, "pkey", "");
		this.getListItems();
	}

	private final class backclick implements OnClickListener {
		public void onClick(View v) {
			AddressActivity.this.finish();
		}
	}
	
	private void getListItems() {
		
		// The cache wins: the server is asked only when findAll returns false.
		if (!findAll()) {
			Gson gson = new Gson();
			SenderAddressBookReq Req = new SenderAddressBookReq();
			Req.setOpType("query");
			Req.setPhoneKey(pkey);
			Req.setCustomer(customer);
			
			// A fresh list is made before the request, so the callback appends only this reply's
			// rows.
			listItems = new ArrayList<Map<String, Object>>();
			new AbJAX(this,true).getJSON("SenderAddressBook", gson.toJson(Req),
					new AbCallBack() {

						@Override
						public void run(int isError, Object data) {
							try {
								// A null data becomes the text "null". That is not a JSON object,
								// so parsing fails and control goes to the catch, which shows no
								// list and the no-data alert.
								JSONObject jdata = new JSONObject(data + "");
								// optString gives an empty string when the key is missing, and a
								// JSON empty array prints as "[]"; both count as no data and show
								// the alert.
								String datas = jdata.optString("data");
								if (!"".equals(datas) && !"[]".equals(datas)) {
									JSONArray ja = jdata.getJSONArray("data");
									for (int i = 0; i < ja.length(); i++) {

										Map<String, Object> map = new HashMap<String, Object>();
										// getString throws if any field is missing. The catch then
										// drops the whole response: the adapter is never set,
										// nothing is cached and the no-data alert shows.
										JSONObject jo = ja.getJSONObject(i);
										map.put("id", jo.getString("id"));
										map.put("customer", jo.getString("customer"));
										map.put("name", jo.getString("linkMan"));
										map.put("addre", jo.getString("address"));
										// The area joins province, city and county with spaces, so
										// "P", "C", "D" give "P C D". The full address adds the
										// street after one more space. The cache stores area and
										// detail apart and findAll rebuilds the same full text.
										map.put("area",jo.getString("province") + " " + jo.getString("city") + " " + jo.getString("county"));
										map.put("address", jo.getString("province")+ " "+ jo.getString("city") + " "
														+ jo.getString("county") + " "
														+ jo.getString("address"));
										map.put("tell", jo.getString("tel"));
										map.put("flag", jo.getString("flag"));
										map.put("type", jo.getString("addressType"));
										listItems.add(map);

									}
									listViewAdapter = new ListViewAdapter(AddressActivity.this,listItems);
									listView.setAdapter(listViewAdapter);
									listView.setOnItemClickListener(new itemClick());
									// The rows are written to the table after the list is shown,
									// so the next open reads them through findAll.
									insert();
								}else{
									DialogUtil.getInstance().Alertdialog(AddressActivity.this, "暂无数据！");
								}

							} catch (JSONException e) {
								e.printStackTrace();
								DialogUtil.getInstance().Alertdialog(AddressActivity.this, "暂无数据！");
							}
						}
					});

		}
	}

	private boolean findAll() {

		// sqlValue doubles any quote in the customer value so it cannot close the literal. Sorting
		// by flag descending puts rows with flag "1", which the adapter labels as default, before
		// rows with "0".
		String sql = "select * from senderaddress where customer=\"" +sqlValue(customer)+"\" order by flag desc";
		System.out.println(sql);
		return DBOpenHelper.getInstance(this).query(sql,
				new ResultSetHandler() {

					@Override
					public boolean handle(Cursor rs) {
						// An empty result returns false and leaves listItems untouched, which
						// makes getListItems fall back to the server.
						if (rs.getCount() != 0) {

							listItems = new ArrayList<Map<String, Object>>();
							rs.moveToFirst();
							for (int i = 0; i < rs.getCount(); i++) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("id",
										rs.getString(rs.getColumnIndex("num")));
								map.put("customer",
										rs.getString(rs.getColumnIndex("customer")));
								map.put("name", rs.getString(rs
										.getColumnIndex("linkMan")));
								map.put("addre", rs.getString(rs
										.getColumnIndex("detail")));
								map.put("area", rs.getString(rs
										.getColumnIndex("area")));
								map.put("address", rs.getString(rs
										.getColumnIndex("area")) + " "+ rs.getString(rs
												.getColumnIndex("detail")));
								map.put("tell", rs.getString(rs
										.getColumnIndex("tell")));
								map.put("flag", rs.getString(rs
										.getColumnIndex("flag")));
								map.put("type", rs.getString(rs
										.getColumnIndex("type")));

								listItems.add(map);
								// The loop is driven by the row count, so the cursor must be moved
								// after each row or every map would repeat the first row.
								rs.moveToNext();
							}
							listViewAdapter = new ListViewAdapter(AddressActivity.this,listItems);
							listView.setAdapter(listViewAdapter);
							listView.setOnItemClickListener(new itemClick());

							return true;
						}
						return false;
					}
				});
	}
	
	private final class itemClick implements OnItemClickListener {

		@SuppressWarnings({ })
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long rowId) {

			// getItemAtPosition returns the adapter's getItem value, and both load paths build
			// HashMap entries, so this cast holds for every row.
			HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);  
			String name = (String) item.get("name");
			String id = (String) item.get("id");
			String addre = (String) item.get("addre");
			String area = (String) item.get("area");
			String tell = (String) item.get("tell");
			String flag = (String)item.get("flag");
			String type = (String)item.get("type");
			
			Intent itn = new Intent(AddressActivity.this,
					ModifyAddressActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("name", name);
			bundle.putString("id", id);
			bundle.putString("addre", addre);
			bundle.putString("area", area);
			bundle.putString("tell", tell);
			bundle.putString("flag", flag);
			bundle.putString("type", type);
			itn.putExtras(bundle);
			startActivity(itn);
			// The list is finished, not kept under the editor.
			AddressActivity.this.finish();
		}

	}
	private final class addressClick implements OnClickListener {

		public void onClick(View v) {

			Intent itn = new Intent(AddressActivity.this,
					AddAddressActivity.class);
			startActivity(itn);
			AddressActivity.this.finish();
		}
	}
	
	private void insert() {

		// One insert runs for each map, in list order.
		for (int i = 0; i < listItems.size(); i++) {
			Map<String, Object> map = listItems.get(i);
			
			String name = (String) map.get("name");
			String id = (String) map.get("id");
			String customer = (String) map.get("customer");
			String addre = (String) map.get("addre");
			String area = (String) map.get("area");
			String tell = (String) map.get("tell");
			String flag = (String) map.get("flag");
			String type = (String) map.get("type");

			// The map keys go to columns as name to linkMan, addre to detail, id to num and tell
			// to tell; findAll reads them back the same way.
			String sql = "insert into senderaddress(linkMan,tell,area,detail,flag,num,type,customer) values(\"" + sqlValue(name) + "\",\""
					+ sqlValue(tell) + "\",\"" + sqlValue(area) + "\",\"" + sqlValue(addre) + "\",\"" + sqlValue(flag)
					+ "\",\"" + sqlValue(id) + "\",\"" + sqlValue(type) + "\",\"" + sqlValue(customer) + "\")";
			DBOpenHelper.getInstance(this).opersql(sql);
		}
	}

	// Escapes a value for use inside a double-quoted SQL literal
	private static String sqlValue(Object value) {
		// For example a"b becomes a""b. A null value becomes the text null, because String.valueOf
		// turns null into that text.
		return String.valueOf(value).replace("\"", "\"\"");
	}
	
	/**
	 * The adapter holds the same list object the activity built, so getItem returns those maps and
	 * the item id is just the position.
	 */
	public class ListViewAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		private List<Map<String, Object>> listItems;

		public ListViewAdapter(Context context,List<Map<String, Object>> listItems) {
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
			// A view is inflated and its text views looked up only when the list has none to
			// recycle; a recycled view brings its holder back through its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = listContainer.inflate(R.layout.address_item,null);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.flag = (TextView) convertView.findViewById(R.id.tv_flag);
				holder.tell = (TextView) convertView.findViewById(R.id.tv_tell);
				holder.address = (TextView) convertView.findViewById(R.id.tv_address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.name.setText((String) listItems.get(position).get("name"));
			holder.tell.setText((String) listItems.get(position).get("tell"));
			holder.address.setText((String) listItems.get(position).get("address"));
			String flag = (String) listItems.get(position).get("flag");
			// Only a flag of "1" shows the default label. Any other value, including null, clears
			// the text, because a recycled row may still show the label from an earlier row.
			if("1".equals(flag)){
				holder.flag.setText("[默认地址]");
			}else{
				holder.flag.setText("");
			}
			return convertView;
		}
	}

	public final class ViewHolder {

		public TextView name;
		public TextView tell;
		public TextView address;
		public TextView flag;

	}
}
