package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

public class ResourceUrlHandler extends UrlHandler{
	
	public static final String URL_BEGIN_CUEME_RESOURCE = "resource://";
	public static final String URL_BEGIN_CUEME_RESOURCE_2 = "http://cueme_resources/";
	public static final String URL_BEGIN_CUEME_RESOURCE_3 = "file:///cueme_resources/";
	public static final String URL_BEGIN_CUEME_RESOURCE_4 = "file://cueme_resources/";
	
	
	public ResourceUrlHandler(IUrlCallback iUrlCallback, String url,
			IResourceEncryptionHandler eHandler, Logger logger) {
		super(iUrlCallback, url, eHandler, logger);
	}

	public static boolean isResourceUrl(String url){
		boolean isResourceUrl = false;
		if(url != null){
			// Trimming only affects this test; the caller's string is unchanged, and null gives
			// false.
			url = url.trim();
			isResourceUrl =  url.startsWith(URL_BEGIN_CUEME_RESOURCE) ||
							 url.startsWith(URL_BEGIN_CUEME_RESOURCE_2) ||
						     url.startsWith(URL_BEGIN_CUEME_RESOURCE_3) ||
							 url.startsWith(URL_BEGIN_CUEME_RESOURCE_4);
		}
		return isResourceUrl;	
					
	}
	
	public static final String removeProtocol(String url){
		String prefix = null;
		
		if(url.startsWith(URL_BEGIN_CUEME_RESOURCE))
			prefix = URL_BEGIN_CUEME_RESOURCE;
		else if(url.startsWith(URL_BEGIN_CUEME_RESOURCE_2)){
			prefix = URL_BEGIN_CUEME_RESOURCE_2;
		}else if(url.startsWith(URL_BEGIN_CUEME_RESOURCE_3)){
			prefix = URL_BEGIN_CUEME_RESOURCE_3;
		}else if(url.startsWith(URL_BEGIN_CUEME_RESOURCE_4)){
			prefix = URL_BEGIN_CUEME_RESOURCE_4;
		}
		
		if(prefix != null)
			return url.substring(prefix.length());
		return url;
	}
	
	@Override
	protected String modifyUrl(String url){
		if(url.startsWith(URL_BEGIN_CUEME_RESOURCE_3)){
			url = url.replace(URL_BEGIN_CUEME_RESOURCE_3 , URL_BEGIN_CUEME_RESOURCE);
		}else if(url.startsWith(URL_BEGIN_CUEME_RESOURCE_2)){
			url = url.replace(URL_BEGIN_CUEME_RESOURCE_2 , URL_BEGIN_CUEME_RESOURCE);
		}else if(url.startsWith(URL_BEGIN_CUEME_RESOURCE_4)){
			url = url.replace(URL_BEGIN_CUEME_RESOURCE_4 , URL_BEGIN_CUEME_RESOURCE);
		}
		return url;
	}
}
