/*
 * Looks up delivery time between two areas. The sender and destination fields are each filled by
 * ChooseAreaActivity, and the two request codes route each result to its field. On submit, the
 * first two space-separated parts of each area go into an ExpressAgingQueryReq that is posted
 * through AbJAX. A non-empty "data" value is then shown in the result text, or a no-data dialog
 * appears.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import org.dordarix.abstr.AbCallBack;
import org.dordarix.abstr.AbJAX;
import org.dordarix.customer.ExpressAgingQueryReq;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.LogOutUtil;
import org.dordarix.util.PreferenceUtils;

public class ExpressAgingActivity extends Activity {
    private ImageButton bt_b;
	private TextView tvname;
	private Button bt_submit,bt_sent,bt_destination;
	private String sent,destination;
    private EditText et_sent,et_destination;
    private TextView tv_result;
    private static final int REQUEST_CODE_S = 1;//寄件地址
    private static final int REQUEST_CODE_D = 2;//目的地址
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_expressaging);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);//加入监听列表
		
		bt_b=(ImageButton)findViewById(R.id.bt_b);
		tvname=(TextView)findViewById(R.id.tvname);
		tvname.setText("时效查询");
		bt_b.setOnClickListener(new backclick());
		bt_sent=(Button)findViewById(R.id.bt_sent);
		bt_destination=(Button)findViewById(R.id.bt_destination);
		bt_sent.setOnClickListener(new areaSentClick());//城市选择
		bt_destination.setOnClickListener(new areaDestClick());
		et_sent=(EditText)findViewById(R.id.et_sent);
		// The button and the field both open the picker, so tapping the text box does not start
		// free typing.
		et_sent.setOnClickListener(new areaSentClick());//城市选择
		et_destination=(EditText)findViewById(R.id.et_destination);
		et_destination.setOnClickListener(new areaDestClick());
		bt_submit=(Button)findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(new submitClick());
		tv_result=(TextView)findViewById(R.id.tv_result);
	}
	
    /**
     * The request code decides which field receives the picked area; a result without
     * ChooseAreaActivity.RESULT_CODE changes neither field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode == REQUEST_CODE_S){
    	    if(resultCode == ChooseAreaActivity.RESULT_CODE){
    		String str =data.getExtras().getString("addr");
    		et_sent.setText(str);
    		}
    	}else if(requestCode == REQUEST_CODE_D){
    		if(resultCode == ChooseAreaActivity.RESULT_CODE){
        		String str =data.getExtras().getString("addr");
        		et_destination.setText(str);
        		}
    	}
    }
	
	/**内部类**/
	
	private final class backclick implements OnClickListener{
		@Override
		public void onClick(View v) {
			ExpressAgingActivity.this.finish();
		}
	}
	
	private final class areaSentClick implements OnClickListener{
		@Override
		public void onClick(View v) {
			Intent itn=new Intent(ExpressAgingActivity.this,ChooseAreaActivity.class);
			startActivityForResult(itn,REQUEST_CODE_S);
		}
	}
	private final class areaDestClick implements OnClickListener{
		@Override
		public void onClick(View v) {
			Intent itn=new Intent(ExpressAgingActivity.this,ChooseAreaActivity.class);
			startActivityForResult(itn,REQUEST_CODE_D);
		}
	}
	
	private final class submitClick implements OnClickListener{//提交
		@Override
		public void onClick(View v) {
			 //获取各个EditText值
			 sent=et_sent.getText().toString();
			 destination=et_destination.getText().toString();
			 //判断是否为空
			 if(sent.equals("")||destination.equals("")){
				// Only emptiness is checked here; an area of one part still passes and sends an
				// empty city.
				DialogUtil.getInstance().Alertdialog(ExpressAgingActivity.this, "寄件地址和目的地都不能为空！");
			 }else{
                // Only the first two space-separated parts are used, as province and city. For
                // example, "A B C" sends province A and city B, and a single "A" sends an empty city.
                String[] str1=sent.split(" ");
                String[] str2=destination.split(" ");
				String pkey = PreferenceUtils.getPrefString(ExpressAgingActivity.this, "pkey", "");
				final Gson gson = new Gson();
			    final ExpressAgingQueryReq Req=new ExpressAgingQueryReq();
			    Req.setSenderPorvince(str1[0]);
			    // Guards against an area with no space, which would otherwise index past the end
			    // of the array.
			    Req.setSenderCity(str1.length > 1 ? str1[1] : "");
			    Req.setDestinationProvince(str2[0]);
			    Req.setDestinationCity(str2.length > 1 ? str2[1] : "");
			    Req.setPhoneKey(pkey);
                // The earlier result text stays on screen until a non-empty reply replaces it.
                AbJAX abjax = new AbJAX(ExpressAgingActivity.this,true);
				abjax.getJSON("ExpressAgingQuery", gson.toJson(Req), new AbCallBack() {
					@Override
					public void run(int isError, Object data) {
						try {
							JSONObject datas = new JSONObject(data+"");
							// optString gives "" when "data" is missing and "[]" when it is an
							// empty array; both count as no data.
							String str=datas.optString("data");
							if(!("".equals(str)||"[]".equals(str))){
							// The reply text is shown after a fixed label, for example "时效："
							// followed by the value.
							str="时效："+str;
							tv_result.setText(str);
							}else{
								DialogUtil.getInstance().Alertdialog(ExpressAgingActivity.this, "暂无数据！");//为空就弹这个
							}
						} catch (JSONException e) {
							e.printStackTrace();
							DialogUtil.getInstance().Alertdialog(ExpressAgingActivity.this, "暂无数据！");
						}
					}
				});
		}	
	}
}
}
