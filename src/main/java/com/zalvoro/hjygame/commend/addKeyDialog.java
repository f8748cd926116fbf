/*
 * Shows a dialog where the user either types a keyword, which is handed to the caller through
 * submitKey, or taps one of the supplied TextViews, whose text is sent to the server at once. A
 * tap runs addConfirmBox and then addMyKey, which queues a Volley request on the caller's queue.
 * openJh is called first, and the response later calls refreshData and dismisses the dialog on
 * success, or calls closeJh otherwise.
 */
package com.zalvoro.hjygame.commend;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.umeng.socialize.utils.Log;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.personcenter.PersonCenterDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class addKeyDialog extends Dialog {
	
	private ArrayList<TextView> arrayList;
	private EditText etName;
	private NextGridLayoutForAdd nextLayout;
	private OnCustomDialogListener customDialogListener;
	RequestQueue mQueue;
	private Context context;
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only zero-length text counts as empty; text made only of spaces is passed on
			// unchanged.
			if(etName.getText().toString().equals("")){
				addAlertBox();
			}else{
				// The dialog stays open here; closing it is left to the listener.
				customDialogListener.submitKey(String.valueOf(etName.getText()));
			}

		}
	};
	
	private View.OnClickListener hotKeyListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The cast holds because onCreate sets this listener only on the TextViews from
			// arrayList.
			TextView keyTextView = (TextView)v;
			addConfirmBox(keyTextView.getText().toString());
		}
	};

	/*
	 * Constructor
	 */
	public addKeyDialog(Context context,ArrayList<TextView> arrayList,RequestQueue requestQueue,OnCustomDialogListener customDialogListener) {
		super(context);		
		this.arrayList = arrayList;
		this.customDialogListener = customDialogListener;
		this.mQueue = requestQueue;
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commend_ilike_add_dialog);
		etName = (EditText)findViewById(R.id.common_add_edit);
		TextView clickBtn = ( TextView)findViewById(R.id.common_add_key_btn);
		clickBtn.setOnClickListener(clickListener);
		nextLayout = (NextGridLayoutForAdd)findViewById(R.id.common_add_groupview);
		for (int i = 0; i < arrayList.size(); i++) {
			// A view can have only one parent, so the supplied TextViews must not already be
			// attached elsewhere when they are added here.
			arrayList.get(i).setOnClickListener(hotKeyListener);
			nextLayout.addView(arrayList.get(i));
		}
	}
	
	/*
	 * 选择关键词确认框
	 */
	public void addConfirmBox(final String inTheKey){
		// openJh runs before the request is queued; the callbacks in addMyKey then call
		// refreshData or closeJh.
		customDialogListener.openJh();
		addMyKey(inTheKey);
	}
	
	/*
	 * 添加我喜欢的关键字
	 */
	private void addMyKey(String theKey){
		try {
			// The keyword is URL-encoded as UTF-8, so "a b" is sent as "a+b". The user id comes
			// from serverSession.personinfo, which must be set before this runs.
			String server_url = serverApiURL.serverIP+serverApiURL.addCommendKeyURL+"?keyWord="+(URLEncoder.encode(theKey,"UTF-8"))+"&userId="+serverSession.personinfo.getUid();
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
					server_url,
					null, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// The listener refreshes and the dialog closes only on flag
								// "succ"; any other flag ends the progress and leaves the dialog open.
								if (response.getString("flag").equals("succ")) {								
									customDialogListener.refreshData();
									dismiss();
								} else {
									customDialogListener.closeJh();
								}
							} catch (JSONException e) {
								// A response without a flag field is only logged; neither
								// refreshData nor closeJh is called.
								Log.e("Mytag", "addKeyDialog-----"+e.getMessage());
							}
						}
					}, 
					new Response.ErrorListener() {
	
						@Override
						public void onErrorResponse(VolleyError error) {
							// Any Volley error ends the progress but leaves the dialog open for
							// another try.
							customDialogListener.closeJh();
						}
					});
			mQueue.add(jsonObjectRequest);
		} catch (UnsupportedEncodingException e1) {
			Log.e("Mytag", "addKeyDialog-----"+e1.getMessage());
		}
	
	}
	
	/*
	 * 关键词不能为空提示框
	 */
	public void addAlertBox(){
		// The warning is a separate dialog with only a confirm button; this dialog stays as it is.
		PersonCenterDialog dialog = new PersonCenterDialog(context);
		dialog.setTitle("添加的关键词不能为空！");
		dialog.onlyConfirm();
		dialog.show();
	  }
	
	//回调接口，用于与外部交互
	public interface OnCustomDialogListener {
		public void openJh();
		public void refreshData();
		public void closeJh();
		public void submitKey(String key);
	}

}
