/*
 * Shows the customer's orders between two chosen dates and opens the detail screen for a tapped
 * order. Submitting the dates sends an AppOrderQuery request. A non-empty reply is copied into the
 * local orderlist table by insert(), and findAll() then reads the table back into the list. An
 * empty reply skips the copy and the list is shown from the table alone. The customer and phone
 * key come from preferences in onCreate. The list-building code shares the order fields (orderno,
 * status, address and the rest) with the item-click handler.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dordarix.abstr.AbCallBack;
import org.dordarix.abstr.AbJAX;
import org.dordarix.customer.AppOrderQueryReq;
import org.dordarix.db.DBOpenHelper;
import org.dordarix.db.ResultSetHandler;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.LogOutUtil;
import org.dordarix.util.PreferenceUtils;
import org.dordarix.util.StrUtil;

public class MyOrderActivity extends Activity {
	
	private String customer;	//客户
	private String pkey;	//key
	private ImageButton bt_b;	//返回按钮
	private TextView tvname;	//标题
	private Button bt_stime;	//开始时间按钮
	private Button bt_etime;	//结束时间按钮
	private EditText et_stime;  //开始时间Edittext
	private EditText et_etime;  //结束时间Edittext
	private Button bt_submit;	//查询按钮
	private SimpleDateFormat sdf;	
	private String stime;	//开始时间
	private String etime;	//结束时间
	/**
	 * Rows read back from orderlist by findAll; each map is one order keyed by orderno, customer,
	 * status, linkMan, tel, province, city, county, detail and datetime.
	 */
	private List<Map<String, Object>> listItems;
	/**
	 * Orders parsed from the latest server reply, replaced on each submit and consumed by insert.
	 */
	private List<Map<String, Object>> orders;
	private ListViewAdapter listViewAdapter;
	private ListView listView;
	private String orderno;	//订单号
	private String status;	//状态
	private String datetime;	//时间
	private String address;		//地址
	private String detail;		//详细地址
	private String tel;		//联系电话
	private String name;			//联系人
	/**
	 * Request codes that let onActivityResult tell which date field a ChooseTimeActivity result
	 * belongs to.
	 */
	private final static int REQUEST_CODE_S = 1;
	private final static int REQUEST_CODE_E = 2;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_myorder);
		getWindow().setFeatureInt(
				Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);
		bt_b = (ImageButton) findViewById(R.id.bt_b);
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("我的订单");
		bt_b.setOnClickListener(new backclick());
		customer = PreferenceUtils.getPrefString(MyOrderActivity.this, "customer", "");
		pkey = PreferenceUtils.getPrefString(MyOrderActivity.this, "pkey", "");
		listView = (ListView) findViewById(R.id.list_order);
		bt_stime = (Button)findViewById(R.id.bt_stime);
		bt_etime = (Button)findViewById(R.id.bt_etime);
		et_stime = (EditText)findViewById(R.id.et_stime);
		et_etime = (EditText)findViewById(R.id.et_etime);
		bt_stime.setOnClickListener(new stimeClick());
		bt_etime.setOnClickListener(new etimeClick());
		et_stime.setOnClickListener(new stimeClick());
		et_etime.setOnClickListener(new etimeClick());
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The start field is prefilled by StrUtil.getDateStr from today's date with an offset of
		// -3, and the end field with today, both as yyyy-MM-dd.
		et_stime.setText(StrUtil.getDateStr(sdf.format(new Date()),-3));
		et_etime.setText(sdf.format(new Date()));
		bt_submit = (Button)findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(new submitClick());
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results with ChooseTimeActivity.RESULT_CODE_T are applied; any other result code
		// leaves the field's current text unchanged.
		if (requestCode == REQUEST_CODE_S) {
			if (resultCode == ChooseTimeActivity.RESULT_CODE_T) {
				String str = data.getExtras().getString("addtime");
				et_stime.setText(str);
			}
		} else if (requestCode == REQUEST_CODE_E) {
			if (resultCode == ChooseTimeActivity.RESULT_CODE_T) {
				String str = data.getExtras().getString("addtime");
				et_etime.setText(str);
			}
		}
	}
	//转义SQL双引号字符串中的双引号
	private static String escape(String value) {
		// Doubling is how SQL escapes a quote inside a double-quoted literal, for example a"b
		// becomes a""b, so a value cannot end the literal early.
		return value == null ? null : value.replace("\"", "\"\"");
	}
	/**
	 * Lists this customer's cached orders from orderlist, newest first, and installs a fresh
	 * adapter and item-click listener; with no rows it shows an alert and leaves the list as it
	 * was.
	 */
	private void findAll(){
		// Appending 00:00:00 to the start and 23:59:59 to the end makes the range include every
		// time on both boundary days, since datetime is compared with these full timestamps.
		String sql = "select * from orderlist where customer=\""+escape(customer)+"\"" +  " and datetime between "+"\""+ escape(stime) + " 00:00:00\" and " + "\"" + escape(etime) + " 23:59:59\" order by datetime desc";
		System.out.println(sql);
		DBOpenHelper.getInstance(MyOrderActivity.this).query(sql, new ResultSetHandler() {
			@Override
			public boolean handle(Cursor rs) {
				// The handler returns true when rows were found and false when none were.
				if (rs.getCount() != 0) {
					listItems = new ArrayList<Map<String, Object>>();
					rs.moveToFirst();
					for (int i = 0; i < rs.getCount(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						// The address column holds province, city and county joined by single
						// spaces, as insert writes it. The province is read up to the first space and
						// the county after the last, so an empty county or a city with a space reads
						// back as stored.
						String[] str = rs.getString(rs.getColumnIndex("address")).split(" ", 2);
						// The city is what lies between the first and the last space, and the
						// county is what follows the last space.
						int last = str[1].lastIndexOf(" ");
						map.put("orderno", rs.getString(rs.getColumnIndex("orderno")));
						map.put("customer", rs.getString(rs.getColumnIndex("customer")));
						map.put("status", rs.getString(rs.getColumnIndex("status")));
						map.put("linkMan", rs.getString(rs.getColumnIndex("name")));
						map.put("tel", rs.getString(rs.getColumnIndex("tel")));
						map.put("province", str[0]);
						map.put("city", str[1].substring(0, last));
						map.put("county", str[1].substring(last + 1));
						map.put("detail", rs.getString(rs.getColumnIndex("detail")));
						map.put("datetime", rs.getString(rs.getColumnIndex("datetime")));
						listItems.add(map);
						rs.moveToNext();
					}
					// Setting a new adapter each time replaces whatever list was shown before
					// rather than appending to it.
					listViewAdapter = new ListViewAdapter(MyOrderActivity.this,listItems);
					listView.setAdapter(listViewAdapter);
					listView.setOnItemClickListener(new itemClick());
					return true;
				} else {
					DialogUtil.getInstance().Alertdialog(MyOrderActivity.this, "暂无数据！");
					return false;
				}
			}
		});
	}
	/**
	 * Merges the server orders into orderlist keyed by customer and orderno: an unknown order is
	 * inserted whole, and a known one has only its status updated. The per-order values reach the
	 * query handler through the activity fields rather than locals. Ends with findAll so the list
	 * reflects the table.
	 */
	private void insert() {
		for ( int i = 0 ; i < orders.size() ; i++){
			Map<String, Object> map = orders.get(i);
			customer = (String) map.get("customer");
			status = (String) map.get("status");
			orderno = (String) map.get("orderno");
			datetime = (String) map.get("datetime");
			name = (String) map.get("linkMan");
			// Stored as province, city and county joined by single spaces, the layout that findAll
			// splits apart again.
			address = map.get("province") + " " + map.get("city") + " " + map.get("county");
			detail = (String) map.get("detail");
			tel = (String) map.get("tel");
			String strsql = "select * from orderlist where customer=\""+escape(customer)+"\" and orderno = \""+escape(orderno)+"\"";
			DBOpenHelper.getInstance(MyOrderActivity.this).query(strsql, new ResultSetHandler() {
				@Override
				public boolean handle(Cursor rs) {
					
					// No row yet for this customer and order number, so the whole order is
					// inserted.
					if (rs.getCount() == 0 ) {
						String sql = "insert into orderlist(orderno,address,name,tel,detail,customer,status,datetime) values("
								+ "\"" + escape(orderno) + "\"" + ","
								+ "\"" + escape(address) + "\"" + ","
								+ "\"" + escape(name) + "\"" + ","
								+ "\"" + escape(tel) + "\""+","
								+ "\"" + escape(detail) + "\""+","
								+ "\"" + escape(customer) + "\""+","
								+ "\"" + escape(status) + "\""+","
								+ "\"" + escape(datetime) + "\")";
						DBOpenHelper.getInstance(MyOrderActivity.this).opersql(sql);
					} else {
						// Only status is updated for an existing row; address, contact and
						// datetime keep the values from the first insert.
						String upsql = "update orderlist set status=\""+escape(status)+"\" where customer=\""+escape(customer)+"\" and orderno=\""+escape(orderno)+"\"" ;
						DBOpenHelper.getInstance(MyOrderActivity.this).opersql(upsql);
					}
					return true;
				}
			});
		}
		findAll(); 
	}
	//返回按钮监听
	private final class backclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	//listview中数据格式
	public final class ViewHolder {
		public TextView orderno;
		public TextView status;
		public TextView time;
	}
	public class ListViewAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		private List<Map<String, Object>> listItems;
		public ListViewAdapter(Context context, List<Map<String, Object>> listItems) {
			this.listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			ViewHolder holder = null;
			// A null convertView means no row view to reuse, so a new one is inflated and tagged;
			// otherwise the tag holds the holder from that earlier inflation.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = listContainer.inflate(R.layout.order_item, null);
				holder.orderno = (TextView) convertView.findViewById(R.id.tv_orderno);
				holder.status = (TextView)convertView.findViewById(R.id.tv_status);
				holder.time = (TextView)convertView.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.orderno.setText("订单号："+listItems.get(position).get("orderno"));
			// An empty status is shown as the fixed label 已接单 instead of a blank.
			if ("".equals(listItems.get(position).get("status"))){
				holder.status.setText("已接单");
			} else {
				holder.status.setText((String) listItems.get(position).get("status"));
			}
			holder.time.setText((String) listItems.get(position).get("datetime"));
			return convertView;
		}
	}
	//点击item跳到其它activity
	private final class itemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter items are the HashMaps built in findAll, which makes this cast match.
			HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
			orderno = (String)item.get("orderno");
			customer = (String)item.get("customer");
			status = (String)item.get("status");
			// Kept as final locals because the callback below reads them for the fallback screen.
			final String province = (String)item.get("province");
			final String city = (String)item.get("city");
			final String county = (String)item.get("county");
			detail = (String)item.get("detail");
			tel = (String)item.get("tel");
			name = (String)item.get("linkMan");
			Gson gson = new Gson();
			AppOrderQueryReq Req = new AppOrderQueryReq();
			Req.setOrderno(orderno);
			Req.setCustomer(customer);
			Req.setPhoneKey(pkey);
			// Asks the server for this order number. Code 1000 starts OrderDetailActivity once for
			// each element of the returned data array, filled from the server values. Any other
			// code opens the detail screen from the cached row instead.
			new AbJAX(MyOrderActivity.this, true).getJSON("AppOrderQuery", gson.toJson(Req), new AbCallBack() {
				@Override
				public void run(int isError, Object data) {
					try {
						
						JSONObject jdata = new JSONObject("" + data);
						if (jdata.optInt("code") == 1000) {
							JSONArray ja = jdata.getJSONArray("data");
							for (int i = 0; i <ja.length() ; i++){ 
								JSONObject jo = ja.getJSONObject(i);								
								Intent itn = new Intent(MyOrderActivity.this, OrderDetailActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("orderno", jo.getString("orderno"));       //转递订单编号
								bundle.putString("customer", jo.getString("customer"));
								String stat = jo.getString("status");
								if ("".equals(stat)){
									bundle.putString("status","已接单");
								} else {
									bundle.putString("status", stat);
								}
								String address = jo.getString("addressBook");
								// addressBook is a JSON object serialized as a string, so it is
								// parsed a second time to reach the address fields.
								JSONObject js = new JSONObject(address);
								bundle.putString("province", js.getString("province"));
								bundle.putString("city", js.getString("city"));
								bundle.putString("county", js.getString("county"));
								bundle.putString("detail", js.getString("address"));
								bundle.putString("tel", js.getString("tel"));
								bundle.putString("linkMan",js.getString("linkMan"));
								itn.putExtras(bundle);
								startActivity(itn);
							}
						} else {
							// This fallback passes the values read from the tapped list row.
							Intent itn = new Intent(MyOrderActivity.this, OrderDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("orderno", orderno);       //转递订单编号
							bundle.putString("customer",customer);      //转递客户
							if ("".equals(status)){
								bundle.putString("status","已接单");
							} else {
								bundle.putString("status", status);
							}
							bundle.putString("province",province );   //转递省
							bundle.putString("city",city );     //转递城市
							bundle.putString("county", county);  //转递区县
							bundle.putString("detail", detail); //转递详细地址
							bundle.putString("tel",tel);  //转递地址联系人电话
							bundle.putString("linkMan", name); //转递地址联系人姓名
							itn.putExtras(bundle);
							startActivity(itn);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			
		}
	}
	//开始时间监听
	private final class stimeClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent itn = new Intent(MyOrderActivity.this, ChooseTimeActivity.class);
			// The current text is passed as time to ChooseTimeActivity, and the result comes back
			// through onActivityResult under REQUEST_CODE_S.
			itn.putExtra("time", et_stime.getText().toString());
			startActivityForResult(itn, REQUEST_CODE_S);
		}
	}
	//结束时间监听
	private final class etimeClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent itn = new Intent(MyOrderActivity.this, ChooseTimeActivity.class);
			itn.putExtra("time", et_etime.getText().toString());
			startActivityForResult(itn, REQUEST_CODE_E);
		}
	}
	//提交按钮监听
	private final class submitClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			stime = et_stime.getText().toString();
			etime = et_etime.getText().toString();
			// Both dates are required; either one empty stops the query with an alert.
			if (stime.equals("") || etime.equals("")) {
				DialogUtil.getInstance().Alertdialog(MyOrderActivity.this,"开始时间和结束时间都不能为空！");
			} else {
				try {
					Date d1 = sdf.parse(stime);
					Date d2 = sdf.parse(etime);
					// Equal dates pass, so a single-day range is allowed; only a start later than
					// the end is refused.
					if (d1.getTime() - d2.getTime() > 0) {
						DialogUtil.getInstance().Alertdialog(MyOrderActivity.this, "开始时间不能大于结束时间");
						return;
					}
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				Gson gson = new Gson();
				AppOrderQueryReq Req = new AppOrderQueryReq();
				Req.setStartDate(stime);
				Req.setEndDate(etime);
				Req.setPhoneKey(pkey);
				Req.setCustomer(customer);
				// Reset before the request so the reply fills only fresh orders.
				orders = new ArrayList<Map<String,Object>>();
				new AbJAX(MyOrderActivity.this, true).getJSON("AppOrderQuery", gson.toJson(Req), new AbCallBack() {
					@Override
					public void run(int isError, Object data) {
						try {
							JSONObject jdata = new JSONObject("" + data);
							String datas = jdata.optString("data");
							// A missing, empty or [] data field means nothing new to store, so the
							// list is built from the cached table alone.
							if( "".equals(datas) || "[]".equals(datas)) {
								findAll();
							} else{
								JSONArray ja = jdata.getJSONArray("data");
								for (int i = 0; i <ja.length() ; i++){
									Map<String, Object> map = new HashMap<String, Object>();
									JSONObject jo = ja.getJSONObject(i);
									map.put("customer", jo.getString("customer"));
									map.put("status", jo.getString("status"));
									map.put("orderno",jo.getString("orderno"));
									map.put("datetime", jo.getString("datetime"));
									String address = jo.getString("addressBook");
									JSONObject js = new JSONObject(address);
									map.put("linkMan", js.getString("linkMan"));
									map.put("province", js.getString("province"));
									map.put("city", js.getString("city"));
									map.put("county", js.getString("county"));
									map.put("detail", js.getString("address"));
									map.put("tel", js.getString("tel"));
									orders.add(map);
								}
								// Each parsed order is stored, and insert then refreshes the list
								// through findAll.
								insert();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			
		}
		
	}

}
