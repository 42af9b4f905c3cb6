/*
 * Answers a request named by a path string with a JSON-serialized Result. It sends
 * "/device/action/" to CommandProcessor and the other known paths to DeviceService or
 * ConfigService. serve is synchronized, so concurrent callers on one instance run one at a time.
 * No exception leaves serve: failures become a Result with isSuccess false and error fields set.
 * An unknown path yields the initial Result(false) with nothing else set.
 */
package ru.raldenor.client.android.main;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.activities.MainActivity;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.record.config.AppSettingsRecord;
import ru.raldenor.client.android.v3.record.config.Record;
import ru.raldenor.client.android.v3.services.CommandProcessor;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.services.DeviceService;
import ru.raldenor.client.android.v3.utils.Utils;

public class AndroidJSServer {
	protected Logger logger = LoggerFactory.getLogger(getClass());
	private CommandProcessor commandProcessor;
	private DeviceService deviceService;
	private ConfigService configService;

	public AndroidJSServer(CommandProcessor commandProcessor, DeviceService deviceService, ConfigService configService) {
		this.commandProcessor = commandProcessor;
		this.deviceService = deviceService;
		this.configService = configService;
	}

	public synchronized String serve(String uri, String postData) {
		Result result;
		try {
			result = new Result(false);
			boolean showLogResult = false;

			if ("/device/action/".equals(uri)) {
				try {
					ActionRecord commandRecord = Utils.parseMessage(postData, ActionRecord.class);
					if (commandRecord != null) {
						// The polling actions queue/getNextCommand and queue/getCommand, and any
						// action starting with screen, are kept out of the log. Other actions log
						// their name and data here and their result JSON at the end. A null action
						// throws here and is reported through the inner Throwable handler.
						showLogResult = commandRecord.action.equals("queue/getNextCommand") == false && commandRecord.action.equals("queue/getCommand") == false && commandRecord.action.startsWith("screen") == false;
						if(showLogResult) {
							logger.info("Обработка действия: " + commandRecord.action);
							logger.info(commandRecord.data);
						}

						result = commandProcessor.processAction(commandRecord);
					} else {
						// Thrown inside the inner try, so it is reported like any other action
						// failure, with the generic title below.
						throw new IllegalArgumentException("error parse ActionRecord");
					}
				} catch (ClientException ex) {
					logger.error(ex.getMessage(), ex);
					result.isSuccess = false;
					result.errorMessage = ex.getMessage();
					result.errorTitle = ex.getTitle();
					result.errorCode = ex.getCode();
					result.errorHelpText = ex.getHelpText();
				} catch(Throwable err) {
					logger.error(err.getMessage(), err);
					result.isSuccess = false;
					result.errorMessage = err.getMessage();
					result.errorTitle = "Ошибка обращения к коммуникационному модулю";
				}
			} else if ("/device/getModelList/".equals(uri)) {
				logger.info(uri);
				result.data = deviceService.getModelList();
				result.isSuccess = true;
			} else if ("/device/getConfig/".equals(uri)) {
				logger.info(uri);
				AppSettingsRecord appSettingsRecord = configService.getSettings();
				// Only deviceList is copied into a fresh record, so no other settings field
				// reaches the caller.
				AppSettingsRecord fakeAppSettingsRecord = new AppSettingsRecord();
				fakeAppSettingsRecord.deviceList = appSettingsRecord.deviceList;

				result.data = fakeAppSettingsRecord;
				result.isSuccess = true;
				showLogResult = true;
			} else if ("/device/saveConfig/".equals(uri)) {  // Сохранение списка устройств
				logger.info(uri);
				logger.info(postData);
				AppSettingsRecord appSettingsRecord = Utils.parseMessage(postData, AppSettingsRecord.class);

				// The selected device comes from the same posted record. A body that parses to
				// null fails here and goes to the outer catch.
				result.data = deviceService.saveConfig(appSettingsRecord, appSettingsRecord.selectedDeviceGuid, true);
				result.isSuccess = true;
				showLogResult = true;
			} else if ("/device/status/".equals(uri)) {
				logger.info(uri);
				result.data = deviceService.getDeviceStatusInfo();
				result.isSuccess = true;
			} else if ("/device/logs/".equals(uri)) {
				logger.info(uri);
				logger.info(postData);
				Record sendLogsRecord = Utils.parseMessage(postData, Record.class);
				//отправляем логи
				deviceService.sendLogFiles(MainActivity.self, sendLogsRecord.name);
				result.isSuccess = true;
			}

			String json = Utils.objToJSON(result);
			if(showLogResult) {
				logger.info(Utils.objToJSON(result));
			}
			return json;
		} catch (ClientException ex) {
			logger.error(ex.getMessage(), ex);
			result = new Result(false);
			result.errorMessage = ex.getMessage();
			result.errorTitle = ex.getTitle();
			result.errorCode = ex.getCode();
			result.errorHelpText = ex.getHelpText();
			return Utils.objToJSON(result);
		} catch(Throwable err) {
			logger.error(err.getMessage(), err);
			result = new Result(false);
			result.errorTitle = "Ошибка коммуникационного модуля";
			// An exception without a message is reported by its class name, for example
			// "NullPointerException".
			result.errorMessage = (err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName());
			return Utils.objToJSON(result);
		}
	}
}
