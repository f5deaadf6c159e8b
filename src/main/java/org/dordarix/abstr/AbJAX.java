/*
 * Fetches a JSON reply for a terminal and request text on a background thread and passes it to an
 * AbCallBack. The constructor can show the shared progress dialog, which is closed just before the
 * callback runs. A reply comes from MemoryCache when a matching key exists, and otherwise from the
 * native getdata call.
 */
package org.dordarix.abstr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.dordarix.base.jniclass;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.MemoryCache;
import org.dordarix.util.NetworkProber;

public class AbJAX{
	public  Context _context;
	public DialogUtil ld = null;
	private MemoryCache memoryCache;
	
	public AbJAX(Context context,boolean isdialog){
		this._context = context;
		this.memoryCache = new MemoryCache(_context);
		if(isdialog){
			ld = DialogUtil.getInstance();
			ld.showProgressDialog(_context);
		}
	}
	
	public void getJSON(final String terminal,final String jsondata,final AbCallBack callback){
		try {
			new AsyncTask<String, Integer, JSONObject>(){
				@Override
				protected JSONObject doInBackground(String... params) {
					String str = "";
					String net_msg = "{\"message\":\"网络异常\",\"code\":1}";
					String err_msg = "{\"message\":\"返回异常\",\"code\":2}";
					JSONObject jsonObject = null;
					
					if(!NetworkProber.isNetworkAvailable(_context)){
						str = net_msg;
					}else{
						// The cache key is terminal, then jsondata, then the time to the minute,
						// so a lookup in a later minute misses and calls native code again.
						SimpleDateFormat dtFormat = new SimpleDateFormat("yyMMddHHmm");
						//判断是否有缓存
						str = memoryCache.getStringFromCache(terminal+jsondata+dtFormat.format(new Date()));
						Log.i("memoryCache", terminal+jsondata+dtFormat.format(new Date()));
						if(str == null){
							jniclass jn = new jniclass();
							//如果缓存为空，重新取操作
							str = jn.getdata(terminal,jsondata);
							Log.i("jniclass","..."+str);
							// An empty native reply is not cached and is replaced by the code 2
							// object.
							if(!"".equals(str)){
								//添加缓存
								memoryCache.addToCache(terminal+jsondata+dtFormat.format(new Date()), str);
							}else{
								str = err_msg;
							}
						}
					}

					// Text that is not a JSON object leaves the result null for the callback.
					try {
						jsonObject = new JSONObject(str);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					return jsonObject;
				}
	
				@Override
				protected void onPostExecute(JSONObject result) {
					
					if(ld != null)
						ld.closeProgressDialog();
					// The flag is 0 on every path, so network and empty replies differ only in
					// their code field.
					callback.run(0,result);
				}

			}.execute(new String[0]);
		} catch (Exception e) {
			
			if(ld != null)
				ld.closeProgressDialog();
		}
	}
	

}
