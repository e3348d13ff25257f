/*
 * Static helpers send HTTP requests and hand the Gson-parsed response, typed by the given bean
 * class, to an IRequest callback along with the caller's flag. Every method that uses Volley adds
 * its request to the static queue, which has to be assigned before the first call. The map-based
 * GET builds a query string and the map-based JSON POSTs serialize to a string, then each
 * delegates to another overload; the overloads without obj pass "" so the bean's obj field gets a
 * value. Network errors and parse failures are only logged, and the callback is not invoked for
 * them. File upload goes through xUtils HttpUtils instead of the Volley queue.
 */
package com.alterex.util.net;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.PreferencesCookieStore;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class NetUtils {

	/**
	 * stringRequest get请求
	 * 
	 * 
	 * @param flag
	 *            请求标志
	 * @param iRequest
	 *            请求回调
	 * @param url
	 *            请求路径
	 * @param jBean
	 *            Bean类
	 */
	public static <T> void stringRequestGet(final int flag, final IRequest iRequest, String url, final Class<T> jBean) {
		// Delegates with "" as obj, so beans from this path carry an empty string in obj.
		stringRequestGet(flag, iRequest, url, jBean, "");
	}

	/**
	 * stringRequest get请求
	 * 
	 * 
	 * @param flag
	 *            请求标志
	 * @param iRequest
	 *            请求回调
	 * @param url
	 *            请求路径
	 * @param jBean
	 *            Bean类
	 * @param obj
	 *            传递的值
	 */
	public static <T> void stringRequestGet(final int flag, final IRequest iRequest, String url, final Class<T> jBean,
			final Object obj) {

		Log.d(TAG, url);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(TAG, response);
				// json2bean returning null is treated as a parse failure, and the callback is
				// skipped.
				T t = GsonUtils.json2bean(response, jBean);
				if (t == null) {
					Log.e(TAG, "json解析错误");
				} else {
					// jBean must be a BaseJB subclass here, because the cast is what lets obj
					// travel back to the caller with the result.
					BaseJB baseJB = (BaseJB) t;
					baseJB.obj = obj;
					// The null check comes after obj is set, so a missing callback is reported to
					// Bugly only once a response has parsed.
					if (iRequest == null) {
						Log.e(TAG, "irequest is null");
						CrashReport.postCatchedException(new Throwable("irequest is null"));
						return;
					}
					iRequest.onResponse(flag, t);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "调用接口错误");
			}
		});
		stringRequest.setShouldCache(true);
		// Only queued here; the response and error listeners run later, when Volley delivers.
		queue.add(stringRequest);
	}

	/**
	 * stringRequest get请求
	 * 
	 * @param flag
	 *            请求标志
	 * @param iRequest
	 *            请求回调
	 * @param url
	 *            请求路径
	 * @param jBean
	 *            Bean类
	 * @param params
	 *            参数
	 */
	public static <T> void stringRequestGet(final int flag, final IRequest iRequest, String url, final Class<T> jBean,
			Map<String, String> params) {

		// Every pair gets a leading '&', so url must already contain '?' and at least one
		// parameter, for example "...?a=1" plus {k:"x y"} gives "...?a=1&k=x+y"; values are
		// URL-encoded and keys are not.
		StringBuffer paramStr = new StringBuffer("");
		Entry<String, String> entry;
		if (params != null && !params.isEmpty()) {
			try {
				for (Iterator<Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
					entry = it.next();
					paramStr.append('&').append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Goes through the four-argument overload, so obj ends up as "".
		stringRequestGet(flag, iRequest, url + paramStr, jBean);
	}

	/**
	 * stringRequest Post请求
	 * 
	 * @param flag
	 *            请求标志
	 * @param iRequest
	 *            请求回调
	 * @param url
	 *            请求路径
	 * @param jBean
	 *            Bean类
	 * @param params
	 *            参数
	 */
	public static <T> void stringRequestPost(final int flag, final IRequest iRequest, String url, final Class<T> jBean,
			final Map<String, String> params) {
		Log.d(TAG, url);
		// Unlike the GET, this response path neither casts to BaseJB nor sets obj, so jBean may be
		// any class Gson can fill.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(TAG, response);
				T t = GsonUtils.json2bean(response, jBean);
				if (t == null) {
					Log.e(TAG, "json解析错误");
				} else {
					if (iRequest == null) {
						Log.e(TAG, "irequest is null");
						CrashReport.postCatchedException(new Throwable("irequest is null"));
						return;
					}
					iRequest.onResponse(flag, t);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "调用接口错误");
			}
		}) {

			// Volley sends this map as a form-encoded body, and the same map instance is read when
			// the request runs.
			@Override
			public Map<String, String> getParams() {
				return params;
			}
		};
		stringRequest.setShouldCache(true);
		queue.add(stringRequest);
	}

	/**
	 * jsonObjectRequest Post
	 * 
	 * @param flag
	 *            请求标志
	 * @param iRequest
	 *            解析回调
	 * @param url
	 *            请求路径
	 * @param jBean
	 *            Bean类
	 * @param request
	 *            JSON字符串
	 */
	public static <T> void jsonObjectRequestPost(final int flag, final IRequest iRequest, String url, final Class<T> jBean,
			final String request) {
		// Delegates with "" as obj, like the short GET overload.
		jsonObjectRequestPost(flag, iRequest, url, jBean, request, "");
	}

	/**
	 * jsonObjectRequest Post
	 * 
	 * @param flag
	 *            请求标志
	 * @param iRequest
	 *            解析回调
	 * @param url
	 *            请求路径
	 * @param jBean
	 *            Bean类
	 * @param request
	 *            JSON字符串
	 * @param obj
	 *            传递的值
	 */
	public static <T> void jsonObjectRequestPost(final int flag, final IRequest iRequest, String url, final Class<T> jBean,
			final String request, final Object obj) {
		Log.d(TAG, url);
		Log.d(TAG, request);
		// The request string is sent as the JSON body; Volley parses the reply into a JSONObject
		// before it reaches the listener.
		JsonRequest<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, request,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, response.toString());
						// The JSONObject is turned back into text so the same Gson parsing as the
						// string requests can produce the bean.
						T t = GsonUtils.json2bean(response.toString(), jBean);
						if (t == null) {
							Log.e(TAG, "json解析错误");
						} else {
							// As in the GET path, jBean must extend BaseJB so obj can be attached.
							BaseJB baseJB = (BaseJB) t;
							baseJB.obj = obj;
							if (iRequest == null) {
								Log.e(TAG, "irequest is null");
								CrashReport.postCatchedException(new Throwable("irequest is null"));
								return;
							}
							iRequest.onResponse(flag, t);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "调用接口错误");
					}
				}) {
		};
		jsonObjectRequest.setShouldCache(true);
		queue.add(jsonObjectRequest);
	}

	/**
	 * jsonObjectRequest Post
	 * 
	 * @param flag
	 *            请求标志
	 * @param iRequest
	 *            解析回调
	 * @param url
	 *            请求路径
	 * @param jBean
	 *            Bean类
	 * @param request
	 *            Map类型
	 */
	public static <T> void jsonObjectRequestPost(final int flag, final IRequest iRequest, String url, final Class<T> jBean,
			Map<String, Object> request) {
		// The map is serialized by GsonUtils and sent through the string overload, so obj is "".
		String json = GsonUtils.bean2json(request);
		jsonObjectRequestPost(flag, iRequest, url, jBean, json);
	}

	/**
	 * jsonObjectRequest Post
	 * 
	 * @param flag
	 *            请求标志
	 * @param iRequest
	 *            解析回调
	 * @param url
	 *            请求路径
	 * @param jBean
	 *            Bean类
	 * @param request
	 *            Map类型
	 * @param obj
	 *            传递的值
	 */
	public static <T> void jsonObjectRequestPost(final int flag, final IRequest iRequest, String url, final Class<T> jBean,
			Map<String, Object> request, final Object obj) {
		// Same serialization as above, but the caller's obj is passed through.
		String json = GsonUtils.bean2json(request);
		jsonObjectRequestPost(flag, iRequest, url, jBean, json, obj);
	}

	/**
	 * 上传文件
	 * 
	 * @param flag
	 *            请求标志
	 * @param iRequest
	 *            解析回调
	 * @param url
	 *            请求路径
	 * @param jBean
	 *            Bean类
	 * @param filename
	 *            文件名路径
	 */
	public static <T> void uploadFile(final int flag, final IRequest iRequest, String url, final Class<T> jBean, String filename) {
		Log.d(TAG, url);
		RequestParams params = new RequestParams();
		// The file goes out as a multipart body part named "uploadfile"; the path is wrapped as-is
		// and is not checked here.
		params.addBodyParameter("uploadfile", new File(filename));
		// A new HttpUtils is made for each upload, separate from the Volley queue.
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			// Start and progress callbacks are empty, so callers get no progress reports.
			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.d(TAG, "上传完毕" + responseInfo.result);
				T t = GsonUtils.json2bean(responseInfo.result, jBean);
				if (t == null) {
					Log.e(TAG, "json解析错误");
				} else {
					// Only the flag and the parsed bean are delivered; no obj is attached on this
					// path.
					iRequest.onResponse(flag, t);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A failed upload is only logged, and the callback is never called.
				Log.e(TAG, "上传失败" + msg);
				Log.e(TAG, "上传失败" + error.getMessage());
			}
		});
	}

	public static String TAG = "NetUtils";
	/**
	 * Every Volley-based method adds to this queue, so it must be assigned before the first
	 * request.
	 */
	public static RequestQueue queue;

	private PreferencesCookieStore preferencesCookieStore;
}
