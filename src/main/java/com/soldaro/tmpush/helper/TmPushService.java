/*
 * Registers a mail account with a remote push proxy by posting its POP server, port, type, address
 * and password as a URL-encoded form over HTTP, then turns the reply into a
 * ProxyPushAccountResult. createPushAccount first derives the POP host from the account's store
 * URI. It skips the request when that host is the proxy's own mail server, or when
 * isAutoPushDomain finds the address's domain in AUTO_PUSH_DOMAIN_LIST. All members are static and
 * share only the constant host and domain values, which generateTmailerAccName also uses to build
 * an address under the proxy domain.
 */
package com.soldaro.tmpush.helper;

import android.util.Log;

import com.soldaro.tmpush.Account;
import com.soldaro.tmpush.mail.ServerSettings;
import com.soldaro.tmpush.mail.Store;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TmPushService {
	/**
	 * create push account 
	 */
	private static final String CREATE_PARAM_SERVER = "server";
	private static final String CREATE_PARAM_PORT = "port";
	private static final String CREATE_PARAM_TYPE = "type";
	private static final String CREATE_PARAM_USER = "user";
	private static final String CREATE_PARAM_PASSWORD = "password";
	private static final String CREATE_PARAM_IS_DEL_ABEST = "isDelXYJ";
	
	/**
	 * TMPUSH_POLL_SERVER and the create URL are both built from this domain, so changing it moves
	 * the form endpoint and the poll host together.
	 */
	private static final String TMPUSH_POLL_DOMAIN = "pushhost.example";
	public static final String TMPUSH_POLL_SERVER = "mail."+TMPUSH_POLL_DOMAIN;
	public static final int TMPUSH_POLL_PORT = 143;
	
	
	/**
	 * Compared case-insensitively against the text after the first '@'; an address in one of these
	 * domains makes createPushAccount return SUCESS without sending anything.
	 */
	public static final String AUTO_PUSH_DOMAIN_LIST[] = {
		"pushhost.example",
		"qq.com",
		"vendor.example",
		"partner.example",
		"sohu.com",
		"sina.com",
		"sina.cn",
		"vip.sina.com",
		"gmail.com"
		};
	
	public enum ProxyPushAccountResult{
		SUCESS,
		NET_ERROR,
		SERVICE_ERROR
	}
	
	/**
	 * Registers the account with the push proxy, unless its mail is already pushed.
	 */
	public static ProxyPushAccountResult createPushAccount(Account account,boolean isDelAbest) {
		ProxyPushAccountResult result = ProxyPushAccountResult.SUCESS;
		
		ServerSettings serverSettings = Store.decodeStoreUri(account.getStoreUri());
		String server = serverSettings.host;
		// Only the first "imap" substring is replaced, so imap.host.example becomes
		// pop.host.example; a host without "imap" is sent unchanged.
		if(server!=null && server.indexOf("imap") != -1){
			server=server.replaceFirst("imap", "pop");
		}
		// Port and type are fixed values and do not come from the stored settings.
		String port = "110";
		String type = "0";
		String user = account.getEmail();
		String password = serverSettings.password;
		
		// Returns SUCESS before any network work, so callers see a skipped account the same way as
		// a registered one.
		if(TMPUSH_POLL_SERVER.equalsIgnoreCase(server)||isAutoPushDomain(user))
		{
			return result;
		}
		
		String strResult = null;
		HttpClient httpClient = new DefaultHttpClient();
		String url = getCreatePushAccountUrl();		
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair(CREATE_PARAM_SERVER, server));
		params.add(new BasicNameValuePair(CREATE_PARAM_PORT, port));
		params.add(new BasicNameValuePair(CREATE_PARAM_TYPE, type));
		params.add(new BasicNameValuePair(CREATE_PARAM_USER, user));
		params.add(new BasicNameValuePair(CREATE_PARAM_PASSWORD, password));
		params.add(new BasicNameValuePair(CREATE_PARAM_IS_DEL_ABEST, String.valueOf(isDelAbest)));
		
		try {
			// If encoding fails, the catch below ignores it and the post goes out with no body.
			httpPost.setEntity(new UrlEncodedFormEntity(params));
		} catch (UnsupportedEncodingException e1) {
			//nothing to do
		}
		
		try {
			HttpResponse response = httpClient.execute(httpPost);
            // A non-200 status leaves strResult null, so it is reported as NET_ERROR, just like a
            // thrown exception.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	strResult = EntityUtils.toString(response.getEntity());
            }
        }
        catch (Exception e)
        {
           Log.e("CreatePushAccount","Could not connet service!",e);
        }
		
        // A body of exactly "1" is treated as a service rejection; any other 200 body, including
        // an empty one, counts as success.
        if(strResult==null)
        	result =  ProxyPushAccountResult.NET_ERROR;
        else if(strResult.equals("1") )
        	result = ProxyPushAccountResult.SERVICE_ERROR;
        else 
        	result = ProxyPushAccountResult.SUCESS;
        
        return result;
	}
	
	public static boolean isAutoPushDomain(String emailAddress) {
		String domain = null;
		if(StringUtils.isNullOrEmpty(emailAddress)){
			domain = null;
		}else{
			// Takes the text after the first '@' only; for "a@b@c" the domain is "b".
			domain = emailAddress.split("@")[1].trim();
		}
		if (StringUtils.isNullOrEmpty(domain)) {
			return false;
		}else{
			for (String autoDomain : AUTO_PUSH_DOMAIN_LIST) {
				if (domain.equalsIgnoreCase(autoDomain)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String getCreatePushAccountUrl()
	{
		return String.format("http://%s/tmailerpush/CreatePushAccount.do",
				TMPUSH_POLL_SERVER);
	}
	
	public static String generateTmailerAccName(String emailAddress)
	{
		return String.format("%s@%s",emailAddress.replaceAll("@", "_"),TMPUSH_POLL_DOMAIN);
	}
}
