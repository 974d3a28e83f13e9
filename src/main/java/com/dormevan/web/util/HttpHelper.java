/*
 * Sends form-style HTTP requests with Apache Commons HttpClient 3.x and returns the response body
 * as a string. Callers must call init with a URL first: it sets the URL, creates a fresh parameter
 * map and sets the ready flag, and until then append, doSend and doSendWithBody print a stack
 * trace and return null. Parameters kept in insertion order are URL-encoded into the query string
 * of a GET or POST. A non-200 status or an I/O failure yields null.
 */
package com.dormevan.web.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.util.EncodingUtil;

public class HttpHelper {
	
	public static enum Method {
		POST, GET		
	}
	
	/**
	 * Set only by a successful init; append and both send methods check it before touching map or
	 * url.
	 */
	private boolean ready = false;
	private Method method = Method.POST;
	private String url = null;
	
	/**
	 * Insertion order fixes the order of query parameters; init replaces the map, so calling init
	 * again drops earlier parameters.
	 */
	private LinkedHashMap<String, String> map = null;
	public HttpHelper(){
	}
	
	public HttpHelper(Method type){
		this.method = type;
	}

	public void init(String strUrl){
		if (strUrl == null || "".equalsIgnoreCase(strUrl)){
			try {
				throw new Exception("URL is empty");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return;
		}else{
			this.url = strUrl.trim();
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://"+url;
			map = new LinkedHashMap<String, String>();
			ready = true;
		}
	}
	
	/**
	 * Putting an existing key replaces its value but keeps its first position; the returned
	 * preview is not URL-encoded, e.g. a=1 then b=2 gives "a=1&b=2".
	 */
	public String append(String key, String value){
		if (!ready){
			try {
				throw new Exception("HttpHelper Uninitialized");
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
		}
		map.put(key, value);
		
		StringBuilder sb = new StringBuilder();
		int time = 0;
		for (String s : map.keySet()){
			if (time++ > 0) sb.append("&");
			sb.append(s+"="+map.get(s));
		}
		return sb.toString();
	}
	
	public String doSend(){
		return doSend("UTF-8");
	}
	
	public String doSend(String charset){
		if (!ready){
			try {
				throw new Exception("HttpHelper Uninitialized");
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
		}
		
		String result = null;
		
		// A new client per call, so no connections are shared between sends.
		HttpClient httpClient = new HttpClient();  
		httpClient.getParams().setContentCharset(charset);
		
		NameValuePair[] data = new NameValuePair[map.size()];
		int i = 0;
		for (String key: map.keySet()){
			data[i++] = new NameValuePair(key, map.get(key));
		}
		
		if (method == Method.GET){
			GetMethod getMethod = new GetMethod(url);
			getMethod.getParams().setContentCharset(charset);
			
			String s = EncodingUtil.formUrlEncode(data, charset);
			getMethod.setQueryString(s);
			try {
				int statusCode = httpClient.executeMethod(getMethod);
				// The non-200 status is thrown here and caught just below, so result stays null;
				// finally releases the connection on every path.
				if (statusCode != HttpStatus.SC_OK)
					throw new RuntimeException("http error : statusCode = "+statusCode);
				// Decoded with the charset the response reports, not the charset argument.
				result = new String(getMethod.getResponseBody(), getMethod.getResponseCharSet());
			} catch (RuntimeException re){
				re.printStackTrace();
			} catch (HttpException e){
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			} finally {
				getMethod.releaseConnection();
			}
		}else{
			PostMethod postMethod = new PostMethod(url);
			postMethod.getParams().setContentCharset(charset);
			
			String queryStr = EncodingUtil.formUrlEncode(data, charset);
			// Parameters go in the query string here too, not in the POST body.
			postMethod.setQueryString(queryStr);
			
			try{
				int statusCode = httpClient.executeMethod(postMethod);
				if (statusCode != HttpStatus.SC_OK)
					throw new RuntimeException("http error : statusCode = "+statusCode);
				result = new String(postMethod.getResponseBody(), postMethod.getResponseCharSet());
			}catch (RuntimeException re){
				re.printStackTrace();
			} catch (HttpException e){
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			} finally {
				postMethod.releaseConnection();
			}
		}
		return result;
	}
	
	public String doSendWithBody(String body){
		return doSendWithBody(body, "UTF-8");
	}
	
	/**
	 * Always sends a POST, whatever method is set.
	 */
	public String doSendWithBody(String body, String charset){
		if (!ready){
			try {
				throw new Exception("HttpHelper Uninitialized");
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
		}
		
		StringBuilder result = null;
		
		HttpClient httpClient = new HttpClient();  
		httpClient.getParams().setContentCharset(charset);
		
		PostMethod postMethod = new PostMethod(url);
		postMethod.getParams().setContentCharset(charset);
		
		NameValuePair[] data = new NameValuePair[map.size()];
		int i = 0;
		for (String key: map.keySet()){
			data[i++] = new NameValuePair(key, map.get(key));
		}

		String queryStr = EncodingUtil.formUrlEncode(data, charset);
		postMethod.setQueryString(queryStr);

		try {
			// A null content type is passed; if the charset is unsupported the exception is only
			// printed and the request is sent without this body.
			postMethod.setRequestEntity(new StringRequestEntity(body, null, charset));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}		
			
		try{
			int statusCode = httpClient.executeMethod(postMethod);
			if (statusCode != HttpStatus.SC_OK)
				throw new RuntimeException("http error : statusCode = "+statusCode);
			BufferedReader br=new BufferedReader(new InputStreamReader(postMethod.getResponseBodyAsStream(),postMethod.getResponseCharSet()));
			result = new StringBuilder();
			String line = "";
			// readLine drops line terminators, so a body "a\nb" comes back as "ab".
			while((line = br.readLine())!= null){
				result.append(line);
			}
		}catch (RuntimeException re){
			re.printStackTrace();
		} catch (HttpException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		// Null when the status was not 200 or reading failed before the builder was created.
		return result == null ? null:result.toString();
	}
	



	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}
}
