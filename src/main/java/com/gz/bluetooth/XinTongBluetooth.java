/*
 * Reads an identity card through either a USB OTG reader or a Bluetooth reader. It turns the
 * reader's JSON reply into a flat JSONObject and hands that object to a Cordova CallbackContext.
 * Both read methods and MyHandler write into one per-instance json object that is never cleared,
 * so keys from earlier steps stay in later answers. readCardXinTong builds the static Bluetooth
 * helper and stores the MAC address; readCardXinTongOTG reads the OTG reader synchronously, then
 * reuses that helper and address to start a background BlueReadTask. Replies of two characters or
 * fewer are parsed as integer status codes, and longer ones become card fields plus a Base64
 * photo.
 */
package com.gz.bluetooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.com.senter.mediator.OTGCardReader;
import cn.com.senter.model.IdentityCardZ;

import com.gz.bluetooth.common.Constants;
import com.gz.bluetooth.model.PersonalInfo;
import com.gz.bluetooth.util.BlueReaderHelper;
import com.gz.bluetooth.util.ImageChangeUtil;

import java.util.concurrent.Executors;

import org.apache.cordova.api.CallbackContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class XinTongBluetooth {
	/**
	 * Static, so an address set by one instance's readCardXinTong is seen by any instance's
	 * readCardXinTongOTG; it stays null until the first such call.
	 */
	private static String Blueaddress = null;
	
	private Context context;
	/**
	 * Replaced with a new MyHandler on each read call and passed to the reader built in that call;
	 * since MyHandler is an inner class, what it receives is written to the json of the instance
	 * that created it.
	 */
	static public Handler uiHandler = null;
	/**
	 * Filled by every read path and by MyHandler and never cleared, so a second call on the same
	 * instance carries over keys such as name or state from the first.
	 */
	private JSONObject json = new JSONObject();
	private CallbackContext callbackContext;
	
	
    /**
     * Static and overwritten by each call; mBlueReaderHelper stays null until readCardXinTong
     * runs, and readCardXinTongOTG tests exactly that null before it tries Bluetooth.
     */
    private static OTGCardReader mOTGCardReader;
    private static BlueReaderHelper mBlueReaderHelper;
	
	public XinTongBluetooth(Context context,CallbackContext cb) {
		this.context = context;
		this.callbackContext = cb;
	}
	//读取otg卡信息
	public void readCardXinTongOTG(){
		String server_address = "senter-online.cn";
		Integer server_port = 10002;
		// A fresh handler per call, given to the OTG reader constructed next.
		uiHandler = new XinTongBluetooth.MyHandler(context);
        mOTGCardReader = new OTGCardReader(uiHandler, context);
        mOTGCardReader.setServerAddress(server_address);
        mOTGCardReader.setServerPort(server_port);
        
        {	
        	// If registration fails, only "state" is set here, and the Bluetooth step below
        	// answers.
        	boolean bRet = mOTGCardReader.registerOTGCard();
        	if(!bRet){
        		try {
					json.put("state",Constants.Device_NotConnect);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
        	} else {
        		String strCardInfo = mOTGCardReader.readCard_Sync();
        		if (TextUtils.isEmpty(strCardInfo))
        		{
        			try {
    					json.put("state",Constants.READ_CARD_FAILED);
    				} catch (JSONException e1) {
    					e1.printStackTrace();
    				}
        			// This early return answers and skips the Bluetooth step after the block.
        			callbackContext.success(json);
        			return ;
        		}else{
        			// Two characters or fewer are treated as a numeric status rather than card
        			// JSON; for example, a reply of "12" is sent as state 12.
        			if (strCardInfo.length() <= 2){
        				int status = readCardFailed(strCardInfo);
        				try {
        					json.put("state",status);
        				} catch (JSONException e1) {
        					e1.printStackTrace();
        				}
        				callbackContext.success(json);
        				return ;
        			}
        			// The Jackson ObjectMapper maps the reply text onto IdentityCardZ, and any
        			// exception during mapping is caught just below.
        			ObjectMapper objectMapper= new ObjectMapper();
        			IdentityCardZ mIdentityCardZ;
        			
        			try {
        				mIdentityCardZ = objectMapper.readValue(strCardInfo, IdentityCardZ.class);
        			} catch (Exception e) {
        				e.printStackTrace();
        				Log.e("SENTER.STAGE_LOG", "mIdentityCardZ failed");
        				// A parse failure answers READ_CARD_FAILED and skips the Bluetooth step.
        				try {
        					json.put("state",Constants.READ_CARD_FAILED);
        				} catch (JSONException e1) {
        					e1.printStackTrace();
        				}
        				callbackContext.success(json);
        				return ;
        			}

        			PersonalInfo personal = readCardSuccess(mIdentityCardZ);
        
        			try {
    					// The key is spelled "enthnicity", and anything reading this result has to
    					// use that spelling.
    					json.put("name",  personal.getName());
    					json.put("sex",  personal.getSex());
    					json.put("enthnicity",  personal.getEthnicity());
    					json.put("birth",  personal.getBirth());
    					json.put("address", personal.getAddress());
    					json.put("cardno",  personal.getCardNo());
    					json.put("authority", personal.getAuthority());
    					json.put("period", personal.getPeriod());

    					System.out.println("jsonNobitmap-------------->"+ json);
    				} catch (JSONException e1) {
    					e1.printStackTrace();
    				}
        
        			// Any exception here, such as one from a null avatar array, is only logged;
        			// the answer then lacks the bitmap key but keeps the text fields set above.
        			try{
        				Bitmap bitmap = BitmapFactory.decodeByteArray(mIdentityCardZ.avatar, 0, mIdentityCardZ.avatar.length);
    					String bmp = ImageChangeUtil.bitmapToBase64(bitmap);
    					json.put("bitmap",  bmp);
        				
        				Log.e("SENTER.STAGE_LOG", "imgage success");
        			}catch(Exception e){
        				Log.e("SENTER.STAGE_LOG", "imgage failed" + e.getMessage());	
        			}

         			System.out.println("jsonTask------------>"+ json);
            		// A full OTG record is reported here, and the method still continues to
            		// the Bluetooth step below.
            		callbackContext.success(json); 
        		}
        	}
		}
		
		// Uses the static helper and address left by the most recent readCardXinTong call, if any.
		// The task delivers its result later, not before this method returns.
		if(mBlueReaderHelper != null && mBlueReaderHelper.openBlueConnect(Blueaddress))
		{
			// A new cached thread pool is created on every call just to run this one task.
			BlueReadTask BReadTask = new BlueReadTask();
			BReadTask.executeOnExecutor(Executors.newCachedThreadPool());
		}else {
			// Reached when no helper exists yet or the connection does not open; if the OTG step
			// already answered above, the callback is invoked again here with the same json
			// object.
			try {
				json.put("state",Constants.BLUETOOTH_NOT_CONNECT);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callbackContext.success(json);
		}
	}
	//读取蓝牙信息
	public void readCardXinTong(String macAddress){
		String server_address = "senter-online.cn";
		Integer server_port = 10002;
		uiHandler = new XinTongBluetooth.MyHandler(context);
		mBlueReaderHelper = new BlueReaderHelper(context, uiHandler);
		mBlueReaderHelper.setServerAddress(server_address);
		mBlueReaderHelper.setServerPort(server_port);
		
		// Stored before it is checked, so a null or empty value is kept too and is what
		// readCardXinTongOTG later passes to openBlueConnect.
		Blueaddress = macAddress;
			
		System.out.println("Blueaddress:"+ Blueaddress);
		// Null and empty addresses both answer BLUETOOTH_NOT_CONNECT without opening a connection,
		// although the helper has already been created.
		if(Blueaddress == null) {
			try {
				json.put("state",Constants.BLUETOOTH_NOT_CONNECT);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			callbackContext.success(json);
		}
		else if(Blueaddress.length()<=0) {
			try {
				json.put("state",Constants.BLUETOOTH_NOT_CONNECT);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			callbackContext.success(json);
		}else {
			if(mBlueReaderHelper.openBlueConnect(Blueaddress))
			{
				// read() runs on the caller's thread here, unlike the OTG method, which runs the
				// Bluetooth read in BlueReadTask.
				String strCardInfo = mBlueReaderHelper.read();
				if (TextUtils.isEmpty(strCardInfo))
				{
					try {
    					json.put("state",Constants.READ_CARD_FAILED);
    				} catch (JSONException e1) {
    					e1.printStackTrace();
    				}
					callbackContext.success(json);
				}else{
					// Same status-code rule as the OTG path: a reply of two characters or fewer is
					// sent as the integer state and the method returns.
					if (strCardInfo.length() <= 2){
        				int status = readCardFailed(strCardInfo);
        				try {
        					json.put("state",status);
        				} catch (JSONException e1) {
        					e1.printStackTrace();
        				}
        				callbackContext.success(json);
        				return;
        			}
					ObjectMapper objectMapper= new ObjectMapper();
        			IdentityCardZ mIdentityCardZ;
        			
        			try {
        				mIdentityCardZ = objectMapper.readValue(strCardInfo, IdentityCardZ.class);
        			} catch (Exception e) {
        				e.printStackTrace();
        				Log.e("SENTER.STAGE_LOG", "mIdentityCardZ failed");
        				try {
        					json.put("state",Constants.READ_CARD_FAILED);
        				} catch (JSONException e1) {
        					e1.printStackTrace();
        				}
        				callbackContext.success(json);
        				return;
        			}

        			PersonalInfo personal = readCardSuccess(mIdentityCardZ);
        
        			try {
    					json.put("name",  personal.getName());
    					json.put("sex",  personal.getSex());
    					json.put("enthnicity",  personal.getEthnicity());
    					json.put("birth",  personal.getBirth());
    					json.put("address", personal.getAddress());
    					json.put("cardno",  personal.getCardNo());
    					json.put("authority", personal.getAuthority());
    					json.put("period", personal.getPeriod());

    					System.out.println("jsonNobitmap-------------->"+ json);
    				} catch (JSONException e1) {
    					e1.printStackTrace();
    				}
        
        			try{
        				Bitmap bitmap = BitmapFactory.decodeByteArray(mIdentityCardZ.avatar, 0, mIdentityCardZ.avatar.length);
    					String bmp = ImageChangeUtil.bitmapToBase64(bitmap);
    					json.put("bitmap",  bmp);
        				
        				Log.e("SENTER.STAGE_LOG", "imgage success");
        			}catch(Exception e){
        				Log.e("SENTER.STAGE_LOG", "imgage failed" + e.getMessage());	
        			}

         			System.out.println("jsonTask------------>"+ json);
         			callbackContext.success(json); 
				}
			}
			else {
				try {
					json.put("state",Constants.BLUETOOTH_NOT_CONNECT);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callbackContext.success(json);
			}
		}
	}
	/**
	 * Parses the short reply as a decimal integer, e.g. "12" gives 12; text that is not a number
	 * throws NumberFormatException, and none of the callers catch it.
	 */
	private int readCardFailed(String strCardInfo){
		return Integer.parseInt(strCardInfo);
	}
	/**
	 * A null card yields a PersonalInfo with no setters called, so the JSON then receives
	 * PersonalInfo's unset values for every field.
	 */
	private PersonalInfo readCardSuccess(IdentityCardZ identityCard){
		PersonalInfo personal = new PersonalInfo();
		if(identityCard != null) {
			personal.setName(identityCard.name);
			personal.setSex(identityCard.sex);
			personal.setEthnicity(identityCard.ethnicity);
			personal.setBirth(identityCard.birth);
			personal.setAddress(identityCard.address);
			personal.setCardNo(identityCard.cardNo);
			personal.setAuthority(identityCard.authority);
			personal.setPeriod(identityCard.period);
		}

		System.out.println("personal--------------->"+personal);
		return personal;
	}
	/**
	 * doInBackground reads on a pool thread, and onPostExecute runs on the main thread. A full
	 * card record, an empty reply, a status code and a parse failure each reach the callback.
	 */
	private class BlueReadTask extends AsyncTask<Void, Void, String> {

		/**
		 * Only used inside onPostExecute; an AsyncTask instance can execute once, so these fields
		 * never carry over between reads.
		 */
		private Bitmap bitmap;
		private	int state;
		@Override
		protected String doInBackground(Void... params) {
			// Uses the static helper as it is when the task runs on the pool thread, not as it was
			// when the task was created.
			String strCardInfo = mBlueReaderHelper.read();	
			System.out.println("strCardInfo:"+ strCardInfo);
			return strCardInfo;
		}
		
		@Override
		protected void onPostExecute(String strCardInfo) {
				// A null or empty reply goes to the else branch and answers READ_CARD_FAILED.
				if (!TextUtils.isEmpty(strCardInfo))
				{
				
					// Short replies are status codes, as in the synchronous paths.
					if (strCardInfo.length() <= 2){
	    				state = readCardFailed(strCardInfo);
	    				try {
	    					json.put("state",state);
	    				} catch (JSONException e1) {
	    					e1.printStackTrace();
	    				}
	    				callbackContext.success(json);
	    				return ;
	    			}
					
					ObjectMapper objectMapper= new ObjectMapper();
					IdentityCardZ mIdentityCardZ;
					

					try {
						mIdentityCardZ = objectMapper.readValue(strCardInfo, IdentityCardZ.class);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("SENTER.STAGE_LOG", "mIdentityCardZ failed");
						try {
							json.put("state",Constants.READ_CARD_FAILED);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						callbackContext.success(json);
						return ;
					}

					PersonalInfo personal = readCardSuccess(mIdentityCardZ);
				
					try {
						json.put("name",  personal.getName());
						json.put("sex",  personal.getSex());
						json.put("enthnicity",  personal.getEthnicity());
						json.put("birth",  personal.getBirth());
						json.put("address", personal.getAddress());
						json.put("cardno",  personal.getCardNo());
						json.put("authority", personal.getAuthority());
						json.put("period", personal.getPeriod());

						System.out.println("jsonNobitmap-------------->"+ json);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				
					try{
						bitmap = BitmapFactory.decodeByteArray(mIdentityCardZ.avatar, 0, mIdentityCardZ.avatar.length);
						
						String bmp = ImageChangeUtil.bitmapToBase64(bitmap);
						json.put("bitmap",  bmp);
						Log.e("SENTER.STAGE_LOG", "imgage success");
					}catch(Exception e){
						Log.e("SENTER.STAGE_LOG", "imgage failed" + e.getMessage());	
					}
					
					System.out.println("jsonTask------------>"+ json);
					callbackContext.success(json); 
				}else{
					try {
						json.put("state",Constants.READ_CARD_FAILED);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					callbackContext.success(json);
				}
		}
	}
		
	
	/**
	 * Turns reader messages into a state key on the shared json without calling the callback, so a
	 * state set here appears only in a later success call. The no-argument Handler constructor
	 * binds it to the looper of the thread that creates it.
	 */
	class MyHandler extends Handler {
        private Context context;

        MyHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what is compared against raw integer codes, and codes not listed fall through
            // the switch with no effect.
            switch (msg.what) {
                case 30000003:
                {   
                	
                	System.out.println("State:READ_CARD_SUCCESS");
                	try {
    					json.put("state",Constants.READ_CARD_SUCCESS);
    				} catch (JSONException e1) {
    					e1.printStackTrace();
    				}
                } break;


                case 90000009:
                {   
                	System.out.println("State:READ_CARD_FAILED");
                	try {
    					json.put("state",Constants.READ_CARD_FAILED);
    				} catch (JSONException e1) {
    					e1.printStackTrace();
    				}
                }
                break;


                case 90000001:
                {   
                	System.out.println("State:SERVER_CANNOT_CONNECT");
                	try {
    					json.put("state",Constants.SERVER_CANNOT_CONNECT);
    				} catch (JSONException e1) {
    					e1.printStackTrace();
    				}
                    
                }
                break;

                // These cases read msg.obj into a local but change no state.
                case 112: {
                    String strInfo = (String) msg.obj;
                    
                } break;

                case 113: {
                	String strInfo = (String) msg.obj;
                    
                } break;

                case 144: {
                    String logmsg = (String) msg.obj;
                } break;

                case 20000002: {
                    int percent = (Integer) msg.obj;
                } break;

                case 90000008:

                {   
                	String strInfo = (String) msg.obj;
                	// indexOf is case-sensitive, so only a lower-case "card" in the message text
                	// gives CARD_LOST; any other text is reported as NETWORK_TIMEOUT.
                	if (strInfo.indexOf("card") > -1)
            		{
                		System.out.println("State:CARD_LOST");
                		try {
                			json.put("state",Constants.CARD_LOST);
                		} catch (JSONException e1) {
                			e1.printStackTrace();
                		}
                		
            		} else {
	                	try {
	    					json.put("state",Constants.NETWORK_TIMEOUT);
	    				} catch (JSONException e1) {
	    					e1.printStackTrace();
	    				}
            		}
                }
                break;
            }
        }
    }
	
}
