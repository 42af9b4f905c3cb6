/*
 * Runs a local NanoHTTPD server on the given port. It exposes the same device routes as
 * AndroidJSServer, plus network address lookup, a code check through CrptClientService and two
 * redirect paths. A request whose Origin header does not match the saved home URL is refused with
 * 403 before any routing; a request with no Origin header goes through. Most routes require POST
 * and read the body that parseBody stores under "postData". Every answer other than the 403 and
 * the redirects is status 200 with a JSON Result, failures included, and carries CORS headers
 * echoing the origin.
 */
package ru.raldenor.client.android.main;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.activities.MainActivity;
import ru.raldenor.client.android.fragments.MainFragment;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.record.config.AppSettingsRecord;
import ru.raldenor.client.android.v3.record.config.FindNetworkAddressRecord;
import ru.raldenor.client.android.v3.record.config.Record;
import ru.raldenor.client.android.v3.services.CommandProcessor;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.services.CrptClientService;
import ru.raldenor.client.android.v3.services.DeviceService;
import ru.raldenor.client.android.v3.utils.Utils;
import ru.raldenor.client.crpt.record.MarkCheckRequest;

public class HttpWebServer extends NanoHTTPD {
	protected Logger logger = LoggerFactory.getLogger(getClass());
	private CommandProcessor commandProcessor;
	private DeviceService deviceService;
	protected ConfigService configService;
	private CrptClientService crptClientService;

	public HttpWebServer(int port, CommandProcessor commandProcessor, DeviceService deviceService, ConfigService configService, CrptClientService crptClientService) {
		super(port);
		this.commandProcessor = commandProcessor;
		this.deviceService = deviceService;
		this.configService = configService;
		this.crptClientService = crptClientService;
	}

	@Override
	public Response serve(IHTTPSession session) {
		Map<String, String> parms;
		String postData;
		Result result;
		String json;
		Response response;
		Method method = session.getMethod();
		ActionRecord commandRecord;
		// NanoHTTPD keeps header names in lower case, so the lookup uses "origin".
		String origin = session.getHeaders().get("origin");
		if (origin != null && !isHomeOrigin(origin)) {
			// Returned before addCORSHeaders runs, so a refused response carries no CORS headers
			// and the browser does not expose it to the page.
			return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "");
		}
			try {
				result = new Result(false);
				boolean showLogResult = false;

				// The root path "/" is an alias for "/device/action/".
				if (method.equals(Method.POST) && ("/device/action/".equals(session.getUri()) || "/".equals(session.getUri()))) {
					Map<String, String> files = new HashMap<>();
					// parseBody puts a body that is not form-encoded into files, under the key
					// "postData".
					session.parseBody(files);
					postData = files.get("postData");
					try {
						commandRecord = Utils.parseMessage(postData, ActionRecord.class);
						if (commandRecord != null) {
							// Besides the actions AndroidJSServer leaves out of the log,
							// barcodescanner/ actions are not logged here either.
							showLogResult = commandRecord.action.equals("queue/getNextCommand") == false && commandRecord.action.equals("queue/getCommand") == false && commandRecord.action.startsWith("barcodescanner/") == false && commandRecord.action.startsWith("screen") == false;
							if(showLogResult) {
								logger.info("Обработка действия: " + commandRecord.action);
								logger.info(commandRecord.data);
							}

							result = commandProcessor.processAction(commandRecord);
						} else {
							throw new IllegalArgumentException("error parse ActionRecord");
						}
					} catch (ClientException ex) {
						logger.error(ex.getMessage(), ex);
						result.isSuccess = false;
						result.errorMessage = ex.getMessage();
						result.errorTitle = ex.getTitle();
						result.errorCode = ex.getCode();
						result.errorHelpText = ex.getHelpText();
						// Unlike the outer handler, this one also passes the exception's force
						// text to the client as forceButton.
						result.forceButton = ex.getForceText();
					} catch(Throwable err) {
						logger.error(err.getMessage(), err);
						result.isSuccess = false;
						result.errorMessage = err.getMessage();
						result.errorTitle = "Ошибка обращения к коммуникационному модулю";
					}

				} else if (method.equals(Method.POST) && "/device/getModelList/".equals(session.getUri())) {
					logger.info(session.getUri());
					result.data = deviceService.getModelList();
					result.isSuccess = true;
				} else if (method.equals(Method.POST) && "/device/getConfig/".equals(session.getUri())) {
					logger.info(session.getUri());
					AppSettingsRecord appSettingsRecord = configService.getSettings();
					AppSettingsRecord fakeAppSettingsRecord = new AppSettingsRecord();
					fakeAppSettingsRecord.deviceList = appSettingsRecord.deviceList;

					result.data = fakeAppSettingsRecord;
					result.isSuccess = true;
					showLogResult = true;
				} else if (method.equals(Method.POST) && "/device/saveConfig/".equals(session.getUri())) {  // Сохранение списка устройств
					logger.info(session.getUri());
					Map<String, String> files = new HashMap<>();
					session.parseBody(files);
					postData = files.get("postData");
					logger.info(postData);
					AppSettingsRecord appSettingsRecord = Utils.parseMessage(postData, AppSettingsRecord.class);

					result.data = deviceService.saveConfig(appSettingsRecord, appSettingsRecord.selectedDeviceGuid, true);
					result.isSuccess = true;
					showLogResult = true;
				} else if ("/device/status/".equals(session.getUri())) {
					logger.info(session.getUri());
					result.data = deviceService.getDeviceStatusInfo();
					result.isSuccess = true;
				} else if (method.equals(Method.POST) && "/device/findAddress/".equals(session.getUri())) {
					logger.info(session.getUri());
					Map<String, String> files = new HashMap<>();
					session.parseBody(files);
					postData = files.get("postData");
					logger.info(postData);
					FindNetworkAddressRecord findNetworkAddressRecord = Utils.parseMessage(postData, FindNetworkAddressRecord.class);
					result.data = deviceService.getFindNetworkAddress(findNetworkAddressRecord);
					result.isSuccess = true;
				} else if ("/device/findFreeAddress/".equals(session.getUri())) {
					logger.info(session.getUri());
					result.data = deviceService.getFindFreeNetworkAddress();
					result.isSuccess = true;
				} else if ("/redirect/".equals(session.getUri())) {
					logger.info(session.getUri());
					parms = session.getParms();
					String site = parms.get("site");
					String url = site;
					if(url.startsWith("http") == false) {
						url = "https://" + site;
					}
					response = newFixedLengthResponse(Response.Status.REDIRECT, "text/html", "");
					response.addHeader("Location", url);
					// Returning here skips addCORSHeaders, and the /f/ branch does the same.
					return response;
				} else if ("/f/".equals(session.getUri())) {
					logger.info(session.getUri());
					response = newFixedLengthResponse(Response.Status.REDIRECT, "text/html", "");
					// Always redirects to FRONT_HOME_URL, not to the saved homeUrl.
					response.addHeader("Location", MainFragment.FRONT_HOME_URL);
					return response; // нужно отредиректить на главную (front)
				} else if (method.equals(Method.POST) && "/device/crpt/check".equals(session.getUri())) {
					logger.info(session.getUri());
					Map<String, String> files = new HashMap<>();
					session.parseBody(files);
					postData = files.get("postData");
					MarkCheckRequest markCheckRequest = Utils.parseMessage(postData, MarkCheckRequest.class);
					// Removes every occurrence of the token text from the raw JSON before the rest
					// goes to checkCode. For example, a body {"token":"T","code":"C"} becomes
					// {"token":"","code":"C"}. A null token makes replace throw.
					String params = postData.replace(markCheckRequest.token, "");
					result.data = crptClientService.checkCode(markCheckRequest, params);
					result.isSuccess = true;
				} else if (method.equals(Method.POST) && "/device/logs/".equals(session.getUri())) {
					logger.info(session.getUri());
					Map<String, String> files = new HashMap<>();
					session.parseBody(files);
					postData = files.get("postData");
					logger.info(postData);
					Record sendLogsRecord = Utils.parseMessage(postData, Record.class);
					//отправляем логи
					deviceService.sendLogFiles(MainActivity.self, sendLogsRecord.name);
					result.isSuccess = true;
				}

				json = Utils.objToJSON(result);
				if(showLogResult) {
					logger.info(Utils.objToJSON(result));
				}

				// Failures are signalled by isSuccess in the body, not by the HTTP status, which
				// stays 200. A preflight OPTIONS request to a POST-only path matches no branch and
				// still gets 200 with the CORS headers added below.
				response = newFixedLengthResponse(Response.Status.OK, "application/json", json);
			} catch (ClientException ex) {
				logger.error(ex.getMessage(), ex);
				result = new Result(false);
				result.errorMessage = ex.getMessage();
				result.errorTitle = ex.getTitle();
				result.errorCode = ex.getCode();
				result.errorHelpText = ex.getHelpText();
				// Outer failures, such as a body that does not parse for saveConfig, findAddress,
				// crpt/check or logs, come back as 200 JSON, just like successes.
				response = newFixedLengthResponse(Response.Status.OK, "application/json", Utils.objToJSON(result));
			} catch(Throwable err) {
				logger.error(err.getMessage(), err);
				result = new Result(false);
				result.errorTitle = "Ошибка коммуникационного модуля";
				result.errorMessage = (err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName());
				response = newFixedLengthResponse(Response.Status.OK, "application/json", Utils.objToJSON(result));
			}

			return addCORSHeaders(response, origin);
	}

	/** Only the site that the app shows (its home URL) may call this server from a browser. */
	private boolean isHomeOrigin(String origin) {
		String home = configService.getContext().getSharedPreferences("kkm", Context.MODE_PRIVATE).getString("homeUrl", MainFragment.FRONT_HOME_URL);
		return home.equals(origin) || home.startsWith(origin + "/");
	}

	private Response addCORSHeaders(Response response, String origin) {
		// Without an Origin header the wildcard is sent. A Max-Age of 151200 seconds lets a
		// browser reuse a preflight answer for 42 hours.
		response.addHeader("Access-Control-Allow-Origin", origin != null ? origin : "*");
		response.addHeader("Access-Control-Allow-Headers", "origin,accept,content-type,x-auth");
		response.addHeader("Access-Control-Allow-Credentials", "true");
		response.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, HEAD");
		response.addHeader("Access-Control-Max-Age", "151200");
		return response;
	}

}
