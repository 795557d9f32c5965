/*
 * Keeps the single registry of apps. callUrl issues a GET to the parser's URL, collects the body,
 * and hands it to the parser only on HTTP 200. The default parser reads app.url.site, decodes the
 * JSON with Gson and turns each entry into a GcmApp or ApnsApp by its app name, skipping entries
 * that fail. httpCallParser swaps the parser that the no-argument callUrl uses, and deleteApp
 * stops and drops apps by key.
 */
package com.zaltelio.server.push.app;

import com.google.gson.Gson;
import com.zaltelio.common.Message;
import com.zaltelio.server.push.app.json.Data;
import com.zaltelio.server.push.app.json.PushHttpApps;
import com.zaltelio.server.push.init.HttpCallParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * App을 등록 및 관리한다.
 * 
 *
 */
public enum AppFactory {

	INSTANCE;

	private static final Logger	log	= LoggerFactory.getLogger(AppFactory.class);

	private List<App> apps = new ArrayList<App>();

	/**
	 * app.url.site 에서 App 정보(json)를 받아 App을 생성, 등록한다.
	 */
	private HttpCallParser appHttpCallParser = new HttpCallParser() {

		@Override
		public String getUrl() {
			return Message.get("app.url.site");
		}

		@Override
		public Map<String, String> getInputParameters() {
			return null;
		}

		@Override
		public void setResponseCode(int responseCode) {
		}

		@Override
		public void resultParser(String string) {

			Gson gson = new Gson();
			PushHttpApps httpApps = gson.fromJson(string, PushHttpApps.class);

			Data[] apps = httpApps.getData();

			for (Data data : apps) {
				try {
					// A bad entry is logged and skipped, so the rest of the list is still
					// registered.
					addApp(appInstance(data));
				} catch (Exception e) {
					log.error("[se] don't create App instance continue..\n app is [{}] \n Exception {}", data, e);
				}
			}

		}
	};

	public List<App> apps() {
		return apps;
	}

	public List<ApnsApp> apnsApps() {
		List<ApnsApp> apnsApps = new ArrayList<>();
		for (App app : apps) {
			if (!app.isAndroid()) {
				// The cast holds because every non-Android app this factory builds is an ApnsApp.
				apnsApps.add((ApnsApp) app);
			}
		}
		return apnsApps;
	}

	public void deleteApp(App app) throws Exception {
		deleteApp(app.getAppKey());
	}

	public void deleteApp(String appKey) throws Exception {

		// Every matching app is stopped and taken out of the list, not only the first.
		for (App app : apps) {
			if (appKey.equals(app.getAppKey())) {
				app.remove();
			}
		}
		// If any remove call throws, the exception propagates before this line is reached, so no
		// matching app is taken out of the list.
		apps.removeIf(app -> appKey.equals(app.getAppKey()));
	}

	public synchronized App appInstance(Data data)
			throws IllegalAccessException, InvocationTargetException, IOException {

		// An app name ending in _Android, such as Demo_Android, yields a GcmApp. Any other name
		// yields an ApnsApp, which reads its certificate file immediately.
		return isAndroid(data.getAppName())? createGcmApp(data) : createApnsApp(data);
	}

	public App createGcmApp(Data data) {

		return new GcmApp.GcmAppBuilder(data.getAppKey())
		.setGcmApiKey1(data.getGcmApiKey1())
		.setGcmApiKey2(data.getGcmApiKey2())
		.setGcmApiKey3(data.getGcmApiKey3())
		.build();
	}

	public App createApnsApp(Data data) throws IOException {

		return new ApnsApp.ApnsAppBuilder(data.getAppKey())
				.setApnsCert(data.getPushCert())
				.setApnsPwd(data.getEnc2Pa())
				.build();
	}

	private boolean isAndroid(String keyword){
		return keyword.endsWith("_Android");
	}

	private void addApp(App app) {
		this.apps.add(app);
	}

	/**
	 * App 정보를 가져오는 파서를 교체한다.
	 */
	public synchronized void httpCallParser(HttpCallParser httpCallParser) {
		this.appHttpCallParser = httpCallParser;
	}

	public void callUrl() {
		callUrl(appHttpCallParser);
	}

	public void callUrl(HttpCallParser appHttpCallParser) {

		log.info("URL call [" + appHttpCallParser.getUrl() + "]");

		HttpURLConnection con = null;
		BufferedReader in = null;

		try {

			if (appHttpCallParser.getUrl().toLowerCase().trim().substring(0, 10).indexOf("https:") >= 0) {
				con = (HttpsURLConnection) new URL(appHttpCallParser.getUrl()).openConnection();
			} else {
				con = (HttpURLConnection) new URL(appHttpCallParser.getUrl()).openConnection();
			}

			con.setRequestMethod("GET");

			// 인풋 들어갈 결과값 버퍼 생성.
			StringBuffer response = new StringBuffer();

			int responseCode = con.getResponseCode();

			// The parser receives the code for every answered request, including non-200
			// responses, which skip resultParser.
			appHttpCallParser.setResponseCode(responseCode);

			if (responseCode == HttpURLConnection.HTTP_OK) {

				log.info("Response Code : " + responseCode);

				String line;
				in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				while ((line = in.readLine()) != null) {
					// Lines are joined without their line breaks, and the body is trimmed before
					// parsing.
					response.append(line);
				}

				appHttpCallParser.resultParser(response.toString().trim());
			} else {
				log.error("Http[" + appHttpCallParser.getUrl() + "] response Code [" + responseCode + "] so job finish ");
			}

		} catch (Exception e) {
			log.error("failed call http url[" + appHttpCallParser.getUrl() + "] Exception {}",Arrays.toString(e.getStackTrace()));
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				log.error("[se] {}",Arrays.toString(e.getStackTrace()));
			}
		}

	}

	public static void main(String[] args) {
		System.out.println("https://asdfadsf.com".toLowerCase().trim().substring(0, 10).indexOf("https:")  >= 0);
	}

}
