/*
 * Wraps the shared ECard reader to read a card's ICCID and IMSI or to write a new IMSI, and
 * reports the outcome as a JSON object whose "state" field holds one of the three constants. Each
 * operation opens the reader through getState, makes its card calls and then closes the reader.
 * The listener passed to open ignores every event, so only return values decide the outcome.
 */
package com.gz.xiekayi;

import android.app.Activity;
import android.content.Context;

import com.qualazo.ecard.ECard;
import com.qualazo.ecard.OnOpenListener;

import org.json.JSONException;
import org.json.JSONObject;

public class XiekayiUtils {
	
	private Context myContext; 
	public ECard eCard;
    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL= "CANNOT_WRITE";
    public static final String NOT_CONNECT= "NOT_CONNECT";

    public XiekayiUtils(Context mContext){
    	myContext=mContext;
		// getInstance hands every helper the same ECard and only swaps its activity; the cast
		// fails unless the context is an Activity.
		eCard = ECard.getInstance((Activity)myContext);
    }

	public JSONObject readCard(){
		JSONObject json = new JSONObject();
		if(getState()){
			// Both values keep ECard's suffix, "value|0000" or "|9999", and state is SUCCESS even
			// when a read returned "|9999".
			String ICCID =eCard.Read_ICCID();
			String IMSI = eCard.Read_IMSI();
			eCard.close(); //关闭连接
			try {
				json.put("state", SUCCESS);
				json.put("ICCID", ICCID);
				json.put("IMSI", IMSI);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			try {
				json.put("state", NOT_CONNECT);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
	
	/**
	 * Produces an object with state SUCCESS, or FAIL when the card is no blank one or the IMSI
	 * update does not return exactly "|0000". Like readCard, it opens the reader first.
	 */
	public JSONObject writeCard(String ICCID,String IMSI){
		JSONObject json = new JSONObject();
		// Short-circuiting runs the blank-card check only after the reader opened; a non-blank
		// card and a failed open both give FAIL.
		if(getState() && eCard.Get_Card_IsBaiKa_Info().equals("1|0000")){
		    String updateState = eCard.Update_IMSI(ICCID, IMSI);
		    eCard.close(); //关闭连接
		    // Update_IMSI returns exactly "|0000" only when the ICCID matched and the IMSI read
		    // back equal.
		    if(updateState.equals("|0000")){
		    	try {
					json.put("state", SUCCESS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }else{
		    	try {
					json.put("state", FAIL);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		}else{	
			try {
				json.put("state", FAIL);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}		
		return json;
	}
	

	
	private boolean getState(){
		return eCard.open(listener);
	}
	
	OnOpenListener listener = new OnOpenListener() {
        public void onOpened() {}
        public void onNotPower() {}
        public void onNotConnected() {}
        public void onNotFoundCard() {}
        public void onDetached() {}
        public void onDenied() {}
        public void onClosed() {}
        public void onError(final String msg) {}
    };

}
