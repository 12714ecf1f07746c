/*
 * Reads an identity card through OTGReadCardAPI, either over Bluetooth to a given MAC address or
 * through a USB OTG connection. Each read writes its outcome into the JSONObject the caller passes
 * in and returns that same object. Every read builds a new OTGReadCardAPI with the stored context
 * and a one-entry server list, maps the library's integer result to a Constants state, adds the
 * card fields and a Base64 photo on success, and releases the API. The context is static and set
 * by the constructor, so the most recently constructed instance's context is used by all
 * instances.
 */
package com.gz.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gz.bluetooth.common.Constants;
import com.gz.bluetooth.util.ImageChangeUtil;
import com.otg.idcard.OTGReadCardAPI;

import java.util.ArrayList;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class YiShuBluetooth {
	
	private static Context context = null;
	private OTGReadCardAPI ReadCardAPI;
	/**
	 * Static and overwritten by each read call, including readCardOTG, which never hands it to the
	 * reader.
	 */
	public static String addressmac = "";
	public static final int MESSAGE_VALID_PROCESS = 1001;
	/**
	 * One-entry server list built in the constructor and passed to every OTGReadCardAPI this class
	 * creates.
	 */
	private ArrayList<String> IPArray = null;
	private BluetoothAdapter btAdapt;
	
	public YiShuBluetooth(Context cx) {
        YiShuBluetooth.context = cx;
        String IP = "203.0.113.10";
        IPArray = new ArrayList<String>();
        IPArray.add(IP);
	}

	/**
	 * Blocks on BtReadCard; a code other than 2, 41, 42, 43 or 90 leaves state untouched, so the
	 * returned json then holds only what the caller had already put in it.
	 */
	JSONObject readCardYiShu(JSONObject json,String bluetoothmac,CallbackContext callContext){
		
	    addressmac = bluetoothmac;
	    btAdapt = BluetoothAdapter.getDefaultAdapter();
	    ReadCardAPI = new OTGReadCardAPI(context,IPArray);
	    ReadCardAPI.setmac(addressmac);
	    int code = ReadCardAPI.BtReadCard(btAdapt);
		// The result codes are tested with separate if statements, and at most one of them can
		// match a given code.
		if (code ==  2){
		    try {
				json.put("state",Constants.RECIVE_TIMEOUT);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		if (code ==  41){
		    try {
				json.put("state",Constants.READ_CARD_FAILED);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		if (code ==  42){
		    try {
				json.put("state",Constants.SERVER_CANNOT_CONNECT);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		if (code ==  43){
		    try {
				json.put("state",Constants.SERVER_BUSY);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		if (code ==  90){
			 try {
				    json.put("state",Constants.READ_CARD_SUCCESS);
				    json.put("name",  ReadCardAPI.Name());
					json.put("sex",  ReadCardAPI.SexL());
					json.put("enthnicity",  ReadCardAPI.NationL());
					json.put("birth",  ReadCardAPI.BornL());
					// The address goes under the key "adress" here, while XinTongBluetooth uses
					// "address".
					json.put("adress",  ReadCardAPI.Address());
					json.put("cardno",  ReadCardAPI.CardNo());
					json.put("authority",  ReadCardAPI.Police());
					json.put("period", ReadCardAPI.Activity());
				} catch (JSONException e1) {
					e1.printStackTrace();
					}
			 	 // An empty photo array makes Bytes2Bitmap return null, and that null is passed on
			 	 // to bitmapToBase64.
			 	 String result = ImageChangeUtil.bitmapToBase64(Bytes2Bitmap(ReadCardAPI.GetImage()));
			 	 try {
				    json.put("bitmap",  result);
				 } catch (JSONException e1) {
				e1.printStackTrace();
				}
        }
	    // Released on every outcome, as in readCardOTG.
	    ReadCardAPI.release();
	    return json;
	 }
	//byte数组转化为bitmap
	public Bitmap Bytes2Bitmap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        else {
            return null;
        }
    }

	/**
	 * Same steps, codes and key names as readCardYiShu, so a change to either mapping has to be
	 * repeated in the other.
	 */
	JSONObject readCardBlueTooth(JSONObject json,String bluetoothmac,CallbackContext callContext){
		
		    addressmac = bluetoothmac;
		    btAdapt = BluetoothAdapter.getDefaultAdapter();
		    ReadCardAPI = new OTGReadCardAPI(context,IPArray);
		    ReadCardAPI.setmac(addressmac);
		    int code = ReadCardAPI.BtReadCard(btAdapt);
			if (code ==  2){
			    try {
					json.put("state",Constants.RECIVE_TIMEOUT);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			if (code ==  41){
			    try {
					json.put("state",Constants.READ_CARD_FAILED);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			if (code ==  42){
			    try {
					json.put("state",Constants.SERVER_CANNOT_CONNECT);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			if (code ==  43){
			    try {
					json.put("state",Constants.SERVER_BUSY);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			if (code ==  90){ 
				 try {
					    json.put("state",Constants.READ_CARD_SUCCESS);
					    json.put("name",  ReadCardAPI.Name());
						json.put("sex",  ReadCardAPI.SexL());
						json.put("enthnicity",  ReadCardAPI.NationL());
						json.put("birth",  ReadCardAPI.BornL());
						json.put("adress",  ReadCardAPI.Address());
						json.put("cardno",  ReadCardAPI.CardNo());
						json.put("authority",  ReadCardAPI.Police());
						json.put("period", ReadCardAPI.Activity());
					} catch (JSONException e1) {
						e1.printStackTrace();
						}
				 	 String result = ImageChangeUtil.bitmapToBase64(Bytes2Bitmap(ReadCardAPI.GetImage()));
				 	 try {
					    json.put("bitmap",  result);
					 } catch (JSONException e1) {
					e1.printStackTrace();
					}
	        }
		    ReadCardAPI.release();
		    return json;
	 }
	
	/**
	 * Checks the USB connection first: 0 gives Device_NotConnect, 2 gives Device_GettingPermisson,
	 * and only 1 goes on to read; any other value leaves state unset.
	 */
	JSONObject readCardOTG(JSONObject json,String bluetoothmac,CallbackContext callContext){
		addressmac = bluetoothmac;
	    // No MAC address is set on this reader, unlike the two Bluetooth paths.
	    ReadCardAPI = new OTGReadCardAPI(context,IPArray);
	    int connectstate = ReadCardAPI.ConnectStatus();
	    if (connectstate ==  0){
		    try {
				json.put("state",Constants.Device_NotConnect);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	    }
	    if (connectstate ==  2){
		    try {
				json.put("state",Constants.Device_GettingPermisson);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	    }
	    if (connectstate ==  1){
		    // Uses the same result codes and state mapping as the Bluetooth reads.
		    int code = ReadCardAPI.OTGReadCard();
			if (code ==  2){
			    try {
					json.put("state",Constants.RECIVE_TIMEOUT);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			if (code ==  41){
			    try {
					json.put("state",Constants.READ_CARD_FAILED);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			if (code ==  42){
			    try {
					json.put("state",Constants.SERVER_CANNOT_CONNECT);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			if (code ==  43){
			    try {
					json.put("state",Constants.SERVER_BUSY);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			if (code ==  90) {	
				 try {
				    json.put("state",Constants.READ_CARD_SUCCESS);
				    json.put("name",  ReadCardAPI.Name());
					json.put("sex",  ReadCardAPI.SexL());
					json.put("enthnicity",  ReadCardAPI.NationL());
					json.put("birth",  ReadCardAPI.BornL());
					json.put("adress",  ReadCardAPI.Address());
					json.put("cardno",  ReadCardAPI.CardNo());
					json.put("authority",  ReadCardAPI.Police());
					json.put("period", ReadCardAPI.Activity());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				 String result = ImageChangeUtil.bitmapToBase64(Bytes2Bitmap(ReadCardAPI.GetImage()));
				 try {
				    json.put("bitmap",  result);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
		     }
	    }
	    // As in the Bluetooth paths, this releases on every outcome.
	    ReadCardAPI.release();
	    return json;
	 }
}
