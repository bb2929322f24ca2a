/*
 * Sends three kinds of request to the payment server and turns each decrypted JSON reply into a
 * result: a points-exchange list, a phone-number check and a payment. Each request method shows a
 * progress dialog, builds its body with GetHeadMsg from a Bundle and posts it to a Common address
 * with its own response handler field. The points and phone handlers report back through the
 * owner's Handler (what 0 with the list, 2 with the phone result, 68 with failure text). The
 * payment handler reports nothing through the Handler; it shows dialogs or starts
 * PayFinishActivity or PasswordKeyBoard, using the bundle field stored by the last points or
 * payment request.
 */
package com.mirolio.pay.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mirolio.pay.activity.PasswordKeyBoard;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is filled only through unchecked casts, from IntegralConvertSelectEntitiy for the points list
 * and from String for the phone result, so a wrong T only fails with ClassCastException where the
 * receiver reads the value.
 */
public class GetHttpServerDate<T>
{

	private Activity ac;
	private Handler mHandler;
	/**
	 * Stays null until a points reply with retcode "0000", which replaces it with a new list; a
	 * reply with any other retcode sets it back to null.
	 */
	private List<T> getDataSource = null;
	/**
	 * Holds the most recently built record; it is overwritten for each row.
	 */
	private Object entity; 
	private Bundle bundle;
	private static final String TAG = "GetHttpServerDate";
	/**
	 * Holds the last phone-check result sent with what 2.
	 */
	private T dataSource;
    
	/**
	 * 
	 * @param ac : Activity上下文对象
	 * @param mHandler : UI拥有者的Handler
	 */
	public GetHttpServerDate(Activity ac, Handler mHandler) {
		this.ac = ac;
		this.mHandler = mHandler;
	}

	/**
	 * 获取DataSource
	 * @return DataSource
	 */
	public List<T> getGetDataSource()
	{
		// Returns the same list object that was sent to the Handler, not a copy.
		return getDataSource;
	}

	/**
	 * 设置DataSource
	 * @param getDataSource : DataSource
	 */
	public void setGetDataSource(List<T> getDataSource)
	{
		this.getDataSource = getDataSource;
	}

	/**
	 * Java picks this overload whenever the argument is typed as List<T>, so the whole list
	 * travels as Message.obj; the Handler receives it on its own thread.
	 */
	private void handleTransmitSuccessMsg(int what, List<T> obj)
	{
		Message message = new Message();
		message.what = what;
		message.obj = obj;
		this.mHandler.sendMessage(message);
	}
	
	private void handleTransmitSuccessMsg(int what, T obj)
	{
		Message message = new Message();
		message.what = what;
		message.obj = obj;
		 this.mHandler.sendMessage(message);
	}
	/**
	 * Carries a plain text message, used here with what 68 for failed points queries.
	 */
	private void handleTransmitonFailureMsg(int what, String obj)
	{
		Message message = new Message();
		message.what = what;
		message.obj = obj;
		 this.mHandler.sendMessage(message);
	}

	private AsyncHttpClient client_queryUnionPoints;
	/**
	 * 获取积分兑换列表
	 * @param bundle : 请求报文
	 */
	public void GetQueryUnionPointsReqMsg(
			AsyncHttpClient client_queryUnionPoints, Context context, Bundle bundle)
	{
		// This and GetPlugPayReq assign the bundle field. PPhttpHandle later reads and writes the
		// Bundle the payment request was given.
		this.bundle = bundle;
		this.client_queryUnionPoints = client_queryUnionPoints;
		DownLoadDialog.showMyProgressDialog(context, "示例支付");
		// The request body is the JSON built under the root key "unionPointReqMsg"; its reply is
		// expected under "unionPointRspMsg".
		String reqMsg = GetHeadMsg.GetQueryUnionPointsReqMsg(
				"unionPointReqMsg", bundle, context).toString();
		try
		{
			AsyncHttpClient client = AsyncHttpUtils.getHttpClient();
			client.setTimeout(20000);
			client.setMaxRetriesAndTimeout(1, 10000);
			// Any result arrives asynchronously in QUPHandler, not here.
			AsyncHttpUtils.post(context, reqMsg, QUPHandler,
					Common.QUERYUNIONPOINTS);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Created with the object, so the same handler instance serves every points request made
	 * through it.
	 */
	JsonHttpResponseHandler QUPHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart()
		{
			// called before request is started
			super.onStart();
			Log.i(TAG, "QUPHandler --- onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse)
		{
			super.onFailure(statusCode, headers, throwable, errorResponse);
			// Connection failures show a dialog to the user instead of a Handler message.
			Log.i(TAG
					+ " -- QUPHandler ---onfailure: 解析获取积分兑换列表请求报文返回报文"
					+ errorResponse, throwable.toString());
			// 弹出提示框
			Utils.ErrorClossDialog(ac,
					"连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		// A failure whose body is not JSON is only logged.
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable)
		{
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i(TAG, "QUPHandler --- onFailure");
		}

		@Override
		public void onFinish()
		{
			super.onFinish();
			Log.i(TAG, "QUPHandler --- onFinish");

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response)
		{
			// 请求成功，返回JSON报文
			super.onSuccess(statusCode, headers, response);
			// The whole response is decrypted to a string first; only then is it parsed, at
			// unionPointRspMsg.msgrsp.
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i(TAG, "QUPHandler --- onSuccess: 获取积分兑换列表请求报文返回报文："
					+ decryptStr);
			JSONObject jsonObject;
			// 进行数据的解析
			try
			{
				// The dialog is closed before parsing so it also closes when parsing throws.
				DownLoadDialog.dismissProgressDialog();
				jsonObject = new JSONObject(decryptStr)
						.getJSONObject("unionPointRspMsg").getJSONObject(
								"msgrsp");
				final String retcode = jsonObject.getString("retcode");
				final String retshow = jsonObject.getString("retshow");
				if ("0000".equals(retcode))
				{
					// The server may send unionpoints as an array or as one object; any other type
					// leaves the list empty but still sends it with what 0.
					Object unionPoints = jsonObject.get("unionpoints");
					String custName = null;
					String balance = null;
					String feesrate = null;
					String custId = null;
					String custNo = null;
					String logo = null;
					String custType = null;
					String consumeValue = null;
					String pointsType = null;
					String simpleName = null;
					int i;
					getDataSource = new ArrayList<T>();
					if (unionPoints instanceof JSONArray)
					{
						JSONArray pointsArray = jsonObject
								.getJSONArray("unionpoints");
						// 字段缺失时沿用上一条记录的值
						for (i = 0; i < pointsArray.length();)
						{
							JSONObject ob = pointsArray.getJSONObject(i);
							if (!ob.isNull("custName"))
							{
								custName = ob.getString("custName");
							}
							if (!ob.isNull("balance"))
							{
								balance = ob.getString("balance");
							}
							if (!ob.isNull("feesrate"))
							{
								feesrate = ob.getString("feesrate");
							}
							if (!ob.isNull("custId"))
							{
								custId = ob.getString("custId");
							}
							if (!ob.isNull("custNo"))
							{
								custNo = ob.getString("custNo");
							}
							if (!ob.isNull("logo"))
							{
								logo = ob.getString("logo");
							}
							if (!ob.isNull("custType"))
							{
								custType = ob.getString("custType");
							}
							if (!ob.isNull("consumeValue"))
							{
								consumeValue = ob.getString("consumeValue");
							}
							if (!ob.isNull("pointsType"))
							{
								pointsType = ob.getString("pointsType");
							}
							if (!ob.isNull("simpleName"))
							{
								simpleName = ob.getString("simpleName");
							}
							// Example: if row 1 has logo "a" and row 2 has no logo, row 2 is built
							// with "a". The eighth argument is always an empty string.
							entity = new IntegralConvertSelectEntitiy(custName,
									balance, feesrate, custId, custNo, logo,
									custType, "", consumeValue, pointsType,
									simpleName);
							getDataSource.add((T) entity);
							i++;
						}
					} else if (unionPoints instanceof JSONObject)
					{
						// A single object gives a one-element list; fields it lacks stay null
						// because the variables start at null.
						JSONObject pointsObject = jsonObject
								.getJSONObject("unionpoints");
						if (!pointsObject.isNull("custName"))
						{
							custName = pointsObject.getString("custName");
						}
						if (!pointsObject.isNull("balance"))
						{
							balance = pointsObject.getString("balance");
						}
						if (!pointsObject.isNull("feesrate"))
						{
							feesrate = pointsObject.getString("feesrate");
						}
						if (!pointsObject.isNull("custId"))
						{
							custId = pointsObject.getString("custId");
						}
						if (!pointsObject.isNull("custNo"))
						{
							custNo = pointsObject.getString("custNo");
						}
						if (!pointsObject.isNull("logo"))
						{
							logo = pointsObject.getString("logo");
						}
						if (!pointsObject.isNull("custType"))
						{
							custType = pointsObject.getString("custType");
						}
						if (!pointsObject.isNull("consumeValue"))
						{
							consumeValue = pointsObject.getString("consumeValue");
						}
						if (!pointsObject.isNull("pointsType"))
						{
							pointsType = pointsObject.getString("pointsType");
						}
						if (!pointsObject.isNull("simpleName"))
						{
							simpleName = pointsObject.getString("simpleName");
						}
						entity = new IntegralConvertSelectEntitiy(custName,
								balance, feesrate, custId, custNo, logo,
								custType, "", consumeValue, pointsType, simpleName);
						getDataSource.add((T) entity);
					}
					// Sent with what 0 whether the list has rows or is empty.
					handleTransmitSuccessMsg(0, getDataSource);
				} else
				{
					// 提示错误
					getDataSource = null;
					// Failure reply: retshow, the server's message, goes to the Handler with what
					// 68.
					handleTransmitonFailureMsg(68,retshow);
				}
			} catch (JSONException e)
			{
				// A missing key or bad JSON lands here; if it happens mid-loop, getDataSource
				// keeps the rows already added.
				Log.e(TAG + " -- " + ac.toString() + "- QUPHandler --- 请求异常:",
						e.toString());
				handleTransmitonFailureMsg(68,"获得数据失败！");
			}
		}
	};

	/**
	 * 校验手机号请求
	 * 
	 * @param bundle
	 *            : 请求参数
	 */
	public void GetCheckPhoneReqMsg(AsyncHttpClient client, Context context,
			Bundle bundle)
	{
		DownLoadDialog.showMyProgressDialog(context, "示例支付");
		// Same flow as the points request, with the "checkPhoneReqMsg" root key, posted to
		// Common.VALIDATEPHONENO and answered in CPHandler.
		String reqMsg = GetHeadMsg.GetCheckPhoneReqMsg(
				"checkPhoneReqMsg", bundle, context).toString();
		try
		{
			AsyncHttpClient client1 = AsyncHttpUtils.getHttpClient();
			client1.setTimeout(20000);
			client1.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, reqMsg, CPHandler,
					Common.VALIDATEPHONENO);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shares the progress dialog and failure handling pattern of QUPHandler, but reports errors
	 * only as dialogs.
	 */
	JsonHttpResponseHandler CPHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart()
		{
			// called before request is started
			super.onStart();
			Log.i(TAG, "CPHandler --- onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse)
		{
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i(TAG + " -- CPHandler --- onfailure: 解析获取手机运营商返回报文"
					+ errorResponse, throwable.toString());
			// 弹出提示框
			Utils.ErrorClossDialog(ac,
					"连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable)
		{
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i(TAG, "CPHandler --- onFailure");
		}

		@Override
		public void onFinish()
		{
			super.onFinish();
			Log.i(TAG, "CPHandler --- onFinish");

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response)
		{
			// 请求成功，返回JSON报文
			super.onSuccess(statusCode, headers, response);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i(TAG, "CPHandler --- 获取手机运营商返回报文：" + decryptStr);
			JSONObject jsonObject;
			// 进行数据的解析
			try
			{
				DownLoadDialog.dismissProgressDialog();
				// The reply is read at checkPhoneRspMsg.msgrsp.
				jsonObject = new JSONObject(decryptStr)
						.getJSONObject("checkPhoneRspMsg").getJSONObject(
								"msgrsp");
				final String retcode = jsonObject.getString("retcode");
				final String retshow = jsonObject.getString("retshow");
				if ("0000".equals(retcode))
				{
					// With retcode "0000" but no result value, nothing is sent to the Handler.
					if (!jsonObject.isNull("result"))
					{
						final String result = jsonObject.getString("result");
						// The result string is stored and passed as T with what 2.
						dataSource = (T) result;
						// 处理数据
						handleTransmitSuccessMsg(2, dataSource);
					}
				} else if ("0002".equals(retcode))
				{
					// 弹出错误提示
					Utils.pwdErrorDialog(ac,
							"您的账号暂未绑定手机号，请先绑定！");
				} else
				{
					// Every other retcode shows the server's retshow text in a dialog.
					Utils.pwdErrorDialog(ac, retshow);
				}
			} catch (JSONException e)
			{
				// Parse errors are only printed; the progress dialog was already closed.
				e.printStackTrace();
			}

		}
	};

	/**
	 * 支付请求
	 * 
	 * @param bundle
	 *            : 请求参数
	 */
	public void GetPlugPayReq(AsyncHttpClient client, Context context,
			Bundle bundle)
	{
		// Stored so that PPhttpHandle can add result fields to it and pass it on to the next
		// screen.
		this.bundle = bundle;
		DownLoadDialog.showMyProgressDialog(context, "示例支付");
		String reqMsg = GetHeadMsg.GetPlugPayReq("plugPayReqMsg", bundle,
				context).toString();
		try
		{
			AsyncHttpClient client1 = AsyncHttpUtils.getHttpClient();
			client1.setTimeout(20000);
			client1.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, reqMsg, PPhttpHandle,
					Common.PAYNUMBERNO);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Results never go to the Handler; each outcome is a dialog or a started activity.
	 */
	JsonHttpResponseHandler PPhttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart()
		{
			// called before request is started
			super.onStart();
			Log.i(TAG, "PPhttpHandle --- onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse)
		{
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i(TAG
					+ " - PPhttpHandle --- onfailure: 解析付款详情支付返回报文"
					+ errorResponse, throwable.toString());
			// 弹出提示框
			Utils.cacelPayDialog(ac,
					"连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable)
		{
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFinish()
		{
			super.onFinish();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response)
		{
			// 请求成功，返回JSON报文
			super.onSuccess(statusCode, headers, response);
			DownLoadDialog.dismissProgressDialog();
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			// Logs the decrypted reply, read at plugPayRspMsg.msgrsp below.
			Log.i("付款详情支付请求认证返回报文:encryptStr", decryptStr);
			// 进行数据的解析
			Intent intent = new Intent();
			try
			{
				DownLoadDialog.dismissProgressDialog();
				JSONObject jsonObject = new JSONObject(decryptStr)
						.getJSONObject("plugPayRspMsg").getJSONObject("msgrsp");
				final String retcode = jsonObject.getString("retcode");
				final String retshow = jsonObject.getString("retshow");
				// paymsg is written before the branches, so every screen opened with the bundle
				// receives the server's message.
				if (bundle != null)
				{
					bundle.putString("paymsg", retshow);
				}
				// This message text is checked before the retcode, so it wins whatever the code
				// is.
				if ("非单一订单不能进行混合积分支付".equals(retshow))
				{
					Utils.pwdErrorDialog(ac, retshow);
				} else if ("0000".equals(retcode))
				{
					// A null bundle means the payment request was given none. The user is asked to
					// start over instead of opening the result page.
					if (bundle == null)
					{
						Utils.promptDialog(ac, "您的操作已超时，请重新发起支付！");
					} else
					{
						// isSuc tells PayFinishActivity which outcome occurred: "1" here for
						// success (with a title), "3" for retcode 7000, "2" for any other unlisted
						// code.
						bundle.putString("isSuc", "1");
						bundle.putString("title", "支付成功");
						intent.putExtras(bundle);
						intent.setClass(ac, PayFinishActivity.class);
						ac.startActivity(intent);
					}
				} else if ("0870".equals(retcode))
				{
					// 密码错误
					intent.setClass(ac, PasswordKeyBoard.class);
					// Retcode 0870 reopens the password keyboard with the same bundle so the
					// payment can be retried.
					intent.putExtras(bundle);
					ac.startActivity(intent);
				} else if ("01102".equals(retcode))
				{
					// 弹出错误提示
					Utils.promptDialog(ac, retshow);
				} else if ("1030".equals(retcode))
				{
					// Retcode 1030 shows retshow in the same dialog used for the mixed-points
					// message.
					Utils.pwdErrorDialog(ac, retshow);
				} else if ("0311".equals(retcode))
				{
					// Retcode 0311 passes the bundle to the dialog along with a fixed text.
					Utils.pwdErrorReturnDialog(ac,
							"您的支付密码已被锁定，您还可以选择其他付款方式！", bundle);
				} else if ("7000".equals(retcode))
				{
					// 支付错误页面
					if (bundle == null)
					{
						Utils.promptDialog(ac, "您的操作已超时，请重新发起支付！");
					} else
					{
						// Unlike success, no title is added here.
						bundle.putString("isSuc", "3");
						intent.putExtras(bundle);
						intent.setClass(ac, PayFinishActivity.class);
						ac.startActivity(intent);
					}
				} else
				{
					// 支付错误页面
					if (bundle == null)
					{
						Utils.promptDialog(ac, "您的操作已超时，请重新发起支付！");
					} else
					{
						// Reached by any retcode not matched above.
						bundle.putString("isSuc", "2");
						intent.putExtras(bundle);
						intent.setClass(ac, PayFinishActivity.class);
						ac.startActivity(intent);
					}
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
				// Unreadable or incomplete replies show the cancel dialog instead of opening a
				// result page.
				Utils.cacelPayDialog(ac, "数据解析异常。请查看订单详情!");
			}
		}
	};
}
